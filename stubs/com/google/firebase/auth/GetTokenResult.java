// Stand-in for Firebase's GetTokenResult; no member is called.
package com.google.firebase.auth;

public class GetTokenResult {
}
