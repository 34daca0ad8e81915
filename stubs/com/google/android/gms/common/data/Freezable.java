// Stand-in for Google Play services' Freezable; no member is called.
package com.google.android.gms.common.data;

public interface Freezable<T> {
}
