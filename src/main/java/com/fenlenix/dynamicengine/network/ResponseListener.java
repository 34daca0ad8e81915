/*
 * Receives the outcome of a gateway request: a ServiceError or a NetworkResponse.
 */
package com.fenlenix.dynamicengine.network;

public interface ResponseListener {

	void onError(ServiceError response, RequestInfo requestInfo);

	void onResponse(NetworkResponse response, RequestInfo requestInfo);
	
}
