// Stand-in for Google Play services' Api (obfuscated a): names an API added to a client.
package com.google.android.gms.common.api;

public class a<O> {
}
