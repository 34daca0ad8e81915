package com.fenlenix.dynamicengine.network;

import org.json.JSONObject;

/**
 * A gateway response as raw bytes or JSON, with a success flag and a status.
 */
public interface NetworkResponse {

	public boolean isSuccess();
	
	public byte[] getBytes();

	public JSONObject getJson();
	
	public String getStatus();

}
