/*
 * Receives a request's outcome, either as a network response or as a service error.
 */
package com.fenlenix.dynamicengine.network;

public interface ResponseCallback {
    public void onResult(NetworkResponse response, RequestInfo requestInfo);

    public void onResult(ServiceError serviceError, RequestInfo requestInfo);
}
