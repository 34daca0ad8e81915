// Stand-in for Google Play services' LocationListener (obfuscated r).
package com.google.android.gms.location;

import android.location.Location;

public interface r {
    /** onLocationChanged */
    void a(Location location);
}
