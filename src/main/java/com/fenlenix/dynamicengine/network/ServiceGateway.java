package com.fenlenix.dynamicengine.network;

import com.fenlenix.dynamicengine.assets.DownloadListener;

import org.json.JSONObject;

/**
 * Sends requests and fetches, parses and saves responses. ResultHandler receives the
 * AssetVersionResult.
 */
public interface ServiceGateway {

	public void execute(RequestInfo requestInfo, String name, ResultHandler resultHandler, DownloadListener listener,
			ResponseListener responseListener);

	public void send(RequestInfo requestInfo, ResponseListener responseListener);

	public RequestInfo parseResponse(JSONObject response);

	public void saveResponse(NetworkResponse response, String fileName);

	public NetworkResponse fetch(String path);

	public static interface ResultHandler {

		public void onResult(AssetVersionResult result);

	}

}
