/*
 * Serves the "hideSplash" operation. Its handler, registered in the constructor, calls hide on the
 * SplashListener given at construction and answers OK with an empty JSON object.
 */
package com.fenlenix.dynamicengine.splash;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONObject;

public class HideSplashCommand extends OperationService {

    /**
     * Fixed at construction; every hideSplash request goes to this listener.
     */
    private SplashListener listener;

    public HideSplashCommand(SplashListener listener) {
        this.listener = listener;

        register();
    }

    private void register() {
        operationHandlers.put("hideSplash", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView bridge) {
                HideSplashCommand.this.listener.hide();
                return HideSplashCommand.this.createOkResponse(request, new JSONObject());
            }
        });
    }
}
