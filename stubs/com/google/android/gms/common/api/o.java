// Stand-in for Google Play services' Releasable (obfuscated o); no member is called.
package com.google.android.gms.common.api;

public interface o {
}
