// Stand-in for the Wear OS Wearable entry point: its API name and options type, and one
// MessageClient for the process.
package com.google.android.gms.wearable;

import android.content.Context;

public class Wearable {
    public static final com.google.android.gms.common.api.Api<WearableOptions> API =
            new com.google.android.gms.common.api.Api<WearableOptions>();

    private static final MessageClient MESSAGE_CLIENT = new MessageClient();

    public static MessageClient getMessageClient(Context context) {
        return MESSAGE_CLIENT;
    }

    /** Stand-in for Wearable.WearableOptions. */
    public static final class WearableOptions {
    }
}
