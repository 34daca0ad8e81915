// Stand-in for Firebase's FirebaseApiNotAvailableException: an API that needs a Firebase library
// the app does not have (here Firebase Auth, for the token of the signed-in user).
package com.google.firebase;

public class FirebaseApiNotAvailableException extends Exception {
    public FirebaseApiNotAvailableException(String message) {
        super(message);
    }
}
