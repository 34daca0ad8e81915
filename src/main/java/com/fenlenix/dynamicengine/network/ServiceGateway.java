package com.fenlenix.dynamicengine.network;

import com.fenlenix.dynamicengine.assets.DownloadListener;

import org.json.JSONObject;

/**
 * Sends requests, builds them from JSON, and fetches and saves responses. ResultHandler receives the
 * AssetVersionResult.
 */
public interface ServiceGateway {

	public void execute(RequestInfo requestInfo, String destinationDir, ResultHandler resultHandler, DownloadListener listener,
			ResponseListener responseListener);

	public void send(RequestInfo requestInfo, ResponseListener responseListener);

	public RequestInfo createRequest(JSONObject request);

	public void saveResponse(NetworkResponse response, String requestToken);

	public NetworkResponse fetch(String requestToken);

	public static interface ResultHandler {

		public void onResult(AssetVersionResult result);

	}

}
