/*
 * Base for engine controllers that pick their work from an "operation" name instead of launching
 * an activity. Subclasses register one OperationHandler per name in their constructor. execute
 * then looks up that name in the params and passes the handler the optional "data" object and the
 * callback. The intent methods return null, so all work goes through execute.
 */
package com.fenlenix.almasraf.controllers;

import android.content.Context;
import android.content.Intent;

import com.fenlenix.dynamicengine.controller.Controller;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A controller which performs a different operation based on an operation parameter.
 */
public class OperationController extends Controller {

    protected static final String ERROR_DOMAIN = "AM_ERROR_DOMAIN";

    private static final String OPERATION_KEY = "operation";
    private static final String DATA_KEY = "data";

    private Context context;
    /**
     * Filled by subclass constructors before any execute call; registering the same name twice
     * keeps the later handler.
     */
    private Map<String, OperationHandler> handlers;

    public OperationController(String controllerKey, Context context) {
        super(controllerKey);
        this.context = context;
        this.handlers = new HashMap<>();
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public Intent buildIntent(JSONObject controllerParams) {
        return null;
    }

    @Override
    public JSONObject parseResult(int i, Intent intent) {
        return null;
    }

    protected void registerHandler(String operation, OperationHandler handler) {
        handlers.put(operation, handler);
    }

    @Override
    public void execute(JSONObject controllerParams, ResultCallback resultCallback) {
        try {
            String operation = controllerParams.getString(OPERATION_KEY);
            // optJSONObject yields null when "data" is absent or is not an object, so a handler
            // receives null in that case.
            JSONObject operationData = controllerParams.optJSONObject(DATA_KEY);
            OperationHandler handler = handlers.get(operation);
            if (handler != null) {
                handler.handle(operationData, resultCallback);
            } else {
                resultCallback.onResult(null, ERROR_DOMAIN, "No handler for operation");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resultCallback.onResult(null, ERROR_DOMAIN, "Could not get operationdata");
        }
    }
}
