package com.fenlenix.dynamicengine.view;

import android.content.Context;
import android.os.Handler;

import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.HashMap;

/**
 * Routes the requests coming from the web view to the registered handlers.
 */
public class RequestRouter implements UrlNavigationListener {
    /**
     * One handler per request type. Registering the same type again replaces the earlier handler.
     */
    private final HashMap<String, RequestHandler> handlers;
    Context context;

    /**
     * Interface to receive callbacks when a request was received from
     * the webView.
     */
    public interface RequestHandler {
        /**
         * Triggered when the request was received.
         * @param request - the request object
         * @param source - the webView used to navigate
         */
        void onRequest(BridgeRequest request, BrowserView source);
    }

    /**
     * Ctor.
     */
    public RequestRouter(Context context) {
        this.context = context;
        this.handlers = new HashMap<>();
    }

    // Acknowledges the request to the web view on the main thread.
    private void postAck(final BrowserView view){
        // Posts to the main looper, so runJavascript runs on the UI thread whatever thread calls
        // onNavigate.
        Handler mainHandler = new Handler(context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                view.runJavascript(AppLogger.buildNativeCall("Communicator.ack"));
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onNavigate(final BridgeRequest request, final BrowserView view) {
        final int maxLogSize = 500;
        // Requests of 500 characters or more are not logged. This also skips the parse and
        // decoding that toString would trigger.
        AppLogger.debug(request.getRaw().length() < maxLogSize ? request.toString():"Request with more than " + maxLogSize + " characters. Skipped log.");

        if(request.isDeepLink()){
            // Deep links are acknowledged before the handler lookup, so requests of an unknown
            // type are acknowledged as well.
            postAck(view);
        }

        String type = request.getRequestType();

        // Determine the request handler. This is retrieved from the handler list.
        final RequestHandler handler = this.handlers.get(type);
        if (handler == null) {
            AppLogger.debug("No handler for the request: " + request.getRequestType());
            return;
        }

        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                handler.onRequest(request, view);
            }
        };
        // The handler runs later on the main thread. It is posted after the acknowledgement to the
        // same looper, so the acknowledgement runs first.
        mainHandler.post(myRunnable);
    }

    /**
     * Unregister a handler
     * @param requestType the type of the handler to be unregistered
     */
    public void unregisterHandler(String requestType) {
        if (handlers != null) {
            handlers.remove(requestType);
        }
    }

    /**
     * Registers the handler.
     * @param type - the tag on which the handler listens for requests.
     * @param handler - the actual handler that should be invoked.
     */
    public void registerHandler(String type, RequestHandler handler) {
        if (handlers != null) {
            handlers.put(type, handler);
        }
    }
}
