// Stand-in for the Wearable Asset; no member is called.
package com.google.android.gms.wearable;

public class Asset {
}
