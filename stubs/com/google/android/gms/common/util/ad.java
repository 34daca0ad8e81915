// Stand-in for a Google Play services marker annotation (obfuscated ad).
package com.google.android.gms.common.util;

public @interface ad {
}
