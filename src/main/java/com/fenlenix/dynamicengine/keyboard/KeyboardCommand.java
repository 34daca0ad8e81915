/*
 * Serves the "show" and "hide" operations, which open or close the soft keyboard for the bridge's
 * view. The constructor puts one handler per operation in the inherited operationHandlers map.
 * Each handler calls setKeyboardVisible and answers with an OK response carrying an empty JSON
 * object.
 */
package com.fenlenix.dynamicengine.keyboard;

import com.fenlenix.dynamicengine.service.OperationService;
import com.fenlenix.dynamicengine.service.ServiceRequest;
import com.fenlenix.dynamicengine.service.ServiceResponse;
import com.fenlenix.dynamicengine.view.BrowserView;

import org.json.JSONObject;

public class KeyboardCommand extends OperationService {

    private static KeyboardCommand instance;

    KeyboardCommand() {
        operationHandlers.put("show", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView bridge) {
                return show(request, bridge);
            }
        });

        operationHandlers.put("hide", new ServiceRequest.OperationHandler() {
            @Override
            public ServiceResponse handle(ServiceRequest request, BrowserView bridge) {
                return hide(request, bridge);
            }
        });

    }

    /**
     * The single instance is created on the first call and reused afterwards; the package-private
     * constructor points other code here.
     */
    public static KeyboardCommand getInstance() {
        if (instance == null) {
            instance = new KeyboardCommand();
        }
        return instance;
    }

    private ServiceResponse show(ServiceRequest request, BrowserView bridge) {
        KeyboardUtil.setKeyboardVisible(bridge.getView(), true);
        return createOkResponse(request, new JSONObject());
    }

    private ServiceResponse hide(ServiceRequest request, BrowserView bridge) {
        KeyboardUtil.setKeyboardVisible(bridge.getView(), false);
        return createOkResponse(request, new JSONObject());
    }


}
