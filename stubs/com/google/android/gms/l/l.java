// Stand-in for Google Play services' Task (obfuscated l.l); no member is called.
package com.google.android.gms.l;

public abstract class l<T> {
}
