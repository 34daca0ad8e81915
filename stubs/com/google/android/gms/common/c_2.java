// Stand-in for Google Play services' ConnectionResult (obfuscated c_2). It is only passed along;
// connecting never fails with these stand-ins.
package com.google.android.gms.common;

public class c_2 {
}
