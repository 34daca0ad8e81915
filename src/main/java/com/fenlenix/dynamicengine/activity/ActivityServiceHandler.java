/*
 * Exposes two operations, minimizeActivity and finishActivity, which act on the Activity given at
 * construction. The constructor fills the inherited operationHandlers map, so both handlers exist
 * once the object is built. Each handler ignores the request contents and the BrowserView, calls
 * ActivityActions on the stored Activity, and answers with an OK response carrying an empty JSON
 * object.
 */
package com.fenlenix.dynamicengine.activity;

import android.app.Activity;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONObject;

public class ActivityServiceHandler extends OperationService {

    private final Activity activity;


    public ActivityServiceHandler(Activity activity) {
        this.activity = activity;
        registerHandlers();
    }

    private void registerHandlers() {
        operationHandlers.put("minimizeActivity", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView browserView) {
                ActivityActions.minimize(activity);
                return createOkResponse(request, new JSONObject());
            }
        });
        operationHandlers.put("finishActivity", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView browserView) {
                ActivityActions.finish(activity);
                return createOkResponse(request, new JSONObject());
            }
        });

    }
}
