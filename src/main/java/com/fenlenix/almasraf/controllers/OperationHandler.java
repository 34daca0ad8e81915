/*
 * Callback type that holds one named operation's logic for OperationController dispatch.
 */
package com.fenlenix.almasraf.controllers;

import com.fenlenix.dynamicengine.controller.Controller;

import org.json.JSONObject;

public interface OperationHandler {
    void handle(JSONObject operationData, Controller.ResultCallback resultCallback);
}
