/*
 * Controller that turns a "localNotification" command from its service data into a device
 * notification. execute reads the command, body, options and extraParams. showLocalNotification
 * fills a NotificationPayload, taking defaults from AppConfig for anything the options leave out,
 * and hands it to NotificationPoster. Success is reported to the callback as an empty JSON object
 * with no error. Any exception is reported with the code "GENERIC_ERROR" and its message.
 */
package com.fenlenix.dynamicengine.notification;

import android.content.Context;
import android.content.Intent;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.controller.Controller;
import com.fenlenix.dynamicengine.utils.AppLogger;

import org.json.JSONObject;

public class LocalNotificationHandler extends Controller {

    private final Context context;

    public LocalNotificationHandler(Context context) {
        super("DENotificationServiceHandler");
        this.context = context;
    }

    private void showLocalNotification(String body, JSONObject options, JSONObject extraParams, ResultCallback callback) {
        try {
            // Without a notificationId option the id is 1000, so such notifications share one id
            // and replace each other when posted.
            NotificationPoster.NotificationPayload payload = new NotificationPoster.NotificationPayload(options.optInt("notificationId", 1000));
            payload.setTitle(options.optString("alertTitle", AppConfig.getInstance().getAppName()));
            payload.setText(body);
            payload.setIcon(options.optInt("icon", AppConfig.getInstance().getNotificationIcon()));
            payload.setCustomData(extraParams == null ? "{}" : extraParams.toString());
            payload.setLargeIcon(options.optInt("largeIcon", 0));
            NotificationPoster.getInstance().postNotification(context, payload);
            callback.onResult(new JSONObject(), null, null);
        } catch (Exception ex) {
            AppLogger.error("Exception in handleLocalNotification");
            callback.onResult(new JSONObject(), "GENERIC_ERROR", ex.getLocalizedMessage());
        }
    }

    @Override
    public Intent buildIntent(JSONObject serviceData) {
        return null;
    }

    @Override
    public JSONObject parseResult(int requestResult, Intent data) {
        return null;
    }


    @Override
    public void execute(JSONObject serviceData, ResultCallback callback) {
        AppLogger.info("DENotificationController.handleData", serviceData.toString());
        try {
            // command, body and extraParams must be present: a missing one makes getString or
            // getJSONObject throw, and the caller gets GENERIC_ERROR.
            switch (serviceData.getString("command")) {
                case "localNotification":
                    showLocalNotification(serviceData.getString("body"),
                            serviceData.optJSONObject("options"),
                            serviceData.getJSONObject("extraParams"), callback);
                    return;
            }
        } catch (Exception ex) {
            AppLogger.error("Exception in handle data", ex);
            callback.onResult(new JSONObject(), "GENERIC_ERROR", ex.getLocalizedMessage());
        }
    }

}
