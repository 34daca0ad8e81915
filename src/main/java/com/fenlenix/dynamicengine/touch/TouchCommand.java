/*
 * Serves the "touch" operation. It hands the request to TouchUtil.tapCenter, which taps the centre
 * of the given CSS-pixel bounds on the bridge's view, then answers OK with an empty JSON object.
 * getInstance creates the single instance lazily on first call.
 */
package com.fenlenix.dynamicengine.touch;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONObject;

/**
 * Simulates a touch on an element located by its bounds.
 */
public class TouchCommand extends OperationService {

    private static TouchCommand instance;

    TouchCommand() {
        operationHandlers.put("touch", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView bridge) {
                return touch(request, bridge);
            }
        });
    }

    public static TouchCommand getInstance() {
        if (instance == null) {
            instance = new TouchCommand();
        }
        return instance;
    }

    private ServiceResponse touch(ServiceRequest request, BrowserView bridge) {
        // tapCenter catches every error itself, so a request with missing bounds still gets an OK
        // response. The bounds are scaled by density: left 10 and right 260 at density 2 give x =
        // 270.
        TouchUtil.tapCenter(bridge.getView(), request);
        return super.createOkResponse(request, new JSONObject());
    }
}
