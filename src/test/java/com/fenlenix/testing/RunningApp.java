package com.fenlenix.testing;

import bankserver.BankServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.io.IOException;

/**
 * The local bank server for each test (@Rule) or for the class (@ClassRule, where the engine keeps the URL
 * of its first start for the process), stopped after it; and the app the launcher starts against it.
 */
public class RunningApp extends ExternalResource {
    public BankServer server;
    public AppDriver app;

    @Override
    protected void before() throws IOException {
        server = BankServer.start(0);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public AppDriver start() {
        app = new AppDriver().server(server.url()).start();
        return app;
    }

    /** The app layer's sendData to a controller, {"operation": operation, "data": data} (JSON text or null); its response. */
    public JSONObject sendData(String controllerKey, String operation, String data) {
        return app.response(app.controller(null, "sendData", controllerKey, "{\"operation\":\"" + operation + "\""
                + (data == null ? "" : ",\"data\":" + data) + "}"));
    }
}
