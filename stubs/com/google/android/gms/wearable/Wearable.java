// Stand-in for the Wear OS Wearable entry point: one MessageClient for the process.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    private static final MessageClient MESSAGE_CLIENT = new MessageClient();

    public static MessageClient getMessageClient(Context context) {
        return MESSAGE_CLIENT;
    }
}
