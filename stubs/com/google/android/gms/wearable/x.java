// Stand-in for the Wearable PutDataRequest (obfuscated x); no member is called.
package com.google.android.gms.wearable;

public class x {
}
