/*
 * Merges concurrent handshake requests into one background HandshakeTask and sends its result to
 * every waiting listener. startHandshake queues the listener and starts a task only from NONE.
 * Callers arriving while IN_PROGRESS just wait in the queue, and callers after COMPLETED are
 * answered at once with the cached result. When the task reports back, the status moves to
 * COMPLETED or back to NONE, and the queue is drained with success or failure.
 */
package com.fenlenix.dynamicengine.handshake;

import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.client.HttpClient;

public class HandshakeManager implements HandshakeTask.HandshakeCallback, Handshaker {

    private HttpClient httpClient;
    private String serverUrl;
    /**
     * Listeners waiting on the current handshake; each is polled out of the queue, so it is called
     * at most once per queued entry.
     */
    private Queue<HandshakeListener> listeners;

    private HandshakeStatus status = HandshakeStatus.NONE;

    private HandshakeTask task;
    private HandshakeResult result = null;

    public HandshakeManager(HttpClient httpClient, String serviceUrl) {
        this.httpClient = httpClient;
        this.serverUrl = serviceUrl;
        this.listeners = new ConcurrentLinkedQueue<HandshakeListener>();
    }

    private void startHandshakeTask(HandshakeInfo info) {
        task = new HandshakeTask(httpClient, serverUrl, this);
        task.execute(new HandshakeInfo[]{info});
    }

    private void notifyFail(HandshakeResult failResult) {
        AppLogger.debug("notifyFail", "notifyFail");
        // Drops the cached result, then removes and notifies each queued listener in turn.
        result = null;
        HandshakeListener listener;
        while ((listener = listeners.poll()) != null) {
            listener.onFailure(failResult);
        }
    }

    private void notifySuccess(HandshakeResult result) {
        AppLogger.debug("notifySuccess", "notifySuccess");
        this.result = result;

        HandshakeListener listener;
        while ((listener = listeners.poll()) != null) {
            listener.onSuccess(result);
        }
    }

    @Override
    public synchronized void setStatus(HandshakeStatus newStatus) {
        this.status = newStatus;
    }

    @Override
    public synchronized void startHandshake(HandshakeInfo info, HandshakeListener listener) {
        AppLogger.debug("startHandshake called", "HandshakeStatus: " + status);

        // Queued before the status checks, so both the later task result and the immediate
        // COMPLETED path reach it.
        listeners.add(listener);

        if (status == HandshakeStatus.NONE) {
            status = HandshakeStatus.IN_PROGRESS;
            startHandshakeTask(info);
        }

        // With COMPLETED, notifySuccess drains the whole queue with the cached result, not only
        // this listener.
        if (status == HandshakeStatus.COMPLETED) {
            AppLogger.debug("detect completed handshake", "notify immediately");
            notifySuccess(result);
        }
    }

    @Override
    public synchronized void onHandshakeResult(HandshakeResult handshakeResult) {
        AppLogger.debug("onHandshakeEnded", "isError: " + handshakeResult.hasError());
        if (handshakeResult.hasError()) {
            // Back to NONE, so the next startHandshake launches a new task.
            status = HandshakeStatus.NONE;
            notifyFail(handshakeResult);
        } else {
            status = HandshakeStatus.COMPLETED;
            notifySuccess(handshakeResult);
        }
    }
}
