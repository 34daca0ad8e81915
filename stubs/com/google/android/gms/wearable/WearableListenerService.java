// Stand-in for the Wear OS WearableListenerService. There is no watch here: a test delivers a watch
// message by calling onMessageReceived(MessageEvent) on the created service.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
