// Stand-in for Google Play services' Releasable; no member is called.
package com.google.android.gms.common.api;

public interface Releasable {
}
