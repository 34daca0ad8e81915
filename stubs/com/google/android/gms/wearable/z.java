// Stand-in for the Wearable API entry (obfuscated z): its API name and options type.
package com.google.android.gms.wearable;

public class z {
    /** API */
    public static final com.google.android.gms.common.api.Api<a_2> f = new com.google.android.gms.common.api.Api<a_2>();

    /** Stand-in for Wearable.WearableOptions. */
    public static final class a_2 {
    }
}
