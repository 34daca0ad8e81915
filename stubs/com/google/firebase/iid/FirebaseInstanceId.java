// Stand-in for Firebase's FirebaseInstanceId, of the default FirebaseApp. There is no FCM server
// here: the first token asked for a sender and scope is made up and kept in the app's
// SharedPreferences, so later calls give the same token.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.d();
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return new FirebaseInstanceId(app.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        synchronized (FirebaseInstanceId.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
