// Stand-in for Firebase's FirebaseApiNotAvailableException (obfuscated b_2).
package com.google.firebase;

public class b_2 extends Exception {
}
