// Stand-in for Google Play services' KeepForSdk annotation (obfuscated a_2).
package com.google.android.gms.common.annotation;

public @interface a_2 {
}
