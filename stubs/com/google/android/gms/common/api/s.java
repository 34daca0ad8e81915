// Stand-in for Google Play services' Result (obfuscated s): anything with a Status.
package com.google.android.gms.common.api;

public interface s {
    Status i_();
}
