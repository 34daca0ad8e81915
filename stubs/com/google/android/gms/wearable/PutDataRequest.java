// Stand-in for the Wearable PutDataRequest; no member is called.
package com.google.android.gms.wearable;

public class PutDataRequest {
}
