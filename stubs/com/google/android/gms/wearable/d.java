// Stand-in for the Wearable Channel (obfuscated d); no member is called.
package com.google.android.gms.wearable;

public interface d {
}
