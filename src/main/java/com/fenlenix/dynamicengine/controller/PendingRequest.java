/*
 * Records one launched presentation: the controller key used to find the parser, the request code
 * matched in onActivityResult, and the callback that answers the page. All three values are fixed
 * at construction.
 */
package com.fenlenix.dynamicengine.controller;

public class PendingRequest {

    private int requestCode;
    private String controllerKey;
    private ControllerManager.PresentCallback callback;
    
    public PendingRequest(String controllerKey, int requestCode, ControllerManager.PresentCallback callback) {
        this.controllerKey  = controllerKey;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getControllerKey() {
        return controllerKey;
    }

    public ControllerManager.PresentCallback getCallback() {
        return callback;
    }

}
