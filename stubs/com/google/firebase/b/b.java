// Stand-in for Firebase's GetTokenResult (obfuscated b.b); no member is called.
package com.google.firebase.b;

public class b {
}
