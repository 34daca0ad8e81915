package com.fenlenix.dynamicengine.network;

import org.json.JSONObject;

/**
 * A gateway response as raw bytes, text or JSON, with a success flag.
 */
public interface NetworkResponse {

	public boolean isSuccess();
	
	public byte[] getBytes();

	public JSONObject getJson();
	
	public String getText();

}
