// Stand-in for Google Play services' Freezable (obfuscated j); no member is called.
package com.google.android.gms.common.data;

public interface j<T> {
}
