package com.fenlenix.dynamicengine.network;

import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sends a request and reports its outcome to the {@link ResponseCallback} given through
 * setCallback(ResponseCallback), either with send(T) or with sendOn(Executor, T).
 */
public interface RequestExecutor<T extends HttpUriRequest> {
    void setCallback(ResponseCallback callback);

    /**
     * Like send, but runs on the given executor.
     */
    void sendOn(Executor executor, T param);

    void send(T param);
}
