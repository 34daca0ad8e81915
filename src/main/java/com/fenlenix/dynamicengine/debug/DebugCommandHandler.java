/*
 * Adds a debug "reload" operation to the operations this service handles. The operation arms a
 * one-shot "pageLoaded" handler on the view's RequestRouter and then posts a reload of the view to
 * the main thread. When the reloaded page reports pageLoaded, the handler sends initApp with the
 * configured and the built device info, posts Communicator.onPagePresented to the main thread and
 * removes itself. The operation's response does not wait for the reload.
 */
package com.fenlenix.dynamicengine.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.utils.AppLogger;
import com.fenlenix.dynamicengine.view.BridgeRequest;
import com.fenlenix.dynamicengine.view.BrowserView;
import com.fenlenix.dynamicengine.view.PageLoader;
import com.fenlenix.dynamicengine.view.RequestRouter;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Handles debug commands coming from the js.
 */
public class DebugCommandHandler extends OperationService {

    private Context context;

    /**
     * Commands are registered from the constructor, so "reload" is available as soon as the
     * handler exists; context is kept for building device info on later page loads.
     */
    public DebugCommandHandler(Context context) {
        AppLogger.debug("Create Debug command Handler");
        this.context = context;

        registerCommands();
    }

    private WeakReference<BrowserView> toWeakReference(BrowserView wv) {
        return new WeakReference<>(wv);
    }

    private void registerCommands() {
        operationHandlers.put("reload", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(final ServiceRequest request, final BrowserView wv) {
                // If the cast to RequestRouter or the handler registration throws, no reload is
                // posted and a GENERIC_ERROR response is returned instead.
                try {
                    final RequestRouter router = (RequestRouter) wv.getRequestHandler();
                    // Registered before the reload is posted, so the pageLoaded sent by the
                    // reloaded page finds it.
                    router.registerHandler("pageLoaded", new RequestRouter.RequestHandler() {
                        @Override
                        public void onRequest(BridgeRequest request, BrowserView wv) {
                            JSONObject deviceInfo = PageLoader.buildDeviceInfo(context);
                            wv.runJavascript(AppLogger.buildNativeCall("initApp",
                                    AppConfig.getInstance().getDeviceInfo(),
                                    deviceInfo.toString()));
                            WeakReference<BrowserView> viewRef = toWeakReference(wv);
                            notifyPagePresented(viewRef);
                            // Removing the handler makes it fire once per reload, so later page
                            // loads are not answered with initApp.
                            router.unregisterHandler("pageLoaded");
                        }
                    });
                    reloadWebView(wv);
                    // Returns OK with an empty body right away; the reload itself runs later on
                    // the main thread.
                    return createOkResponse(request, new JSONObject());
                } catch (Exception e) {
                    AppLogger.error("execute reload exception", e);
                    return createErrorResponse(request, "GENERIC_ERROR", "GENERIC_ERROR");
                }
            }
        });
    }

    private void notifyPagePresented(final WeakReference<BrowserView> viewReference) {
        // The view is held weakly so the posted task does not keep it alive; if it is gone when
        // the task runs, only an error is logged.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                final String js = AppLogger.buildNativeCall("Communicator.onPagePresented");
                BrowserView wv = viewReference.get();
                if (wv != null) {
                    wv.runJavascript(js);
                } else {
                    AppLogger.error("Unexpected deWebView == null");
                }
            }
        });
    }

    private void reloadWebView(final BrowserView wv) {
        //run webview reload in UI thread
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                wv.reload();
            }
        });
    }
}
