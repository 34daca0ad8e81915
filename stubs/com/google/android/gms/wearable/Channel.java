// Stand-in for the Wearable Channel; no member is called.
package com.google.android.gms.wearable;

public interface Channel {
}
