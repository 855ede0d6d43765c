// Stand-in for Firebase Auth GoogleAuthProvider: turns a Google Sign-In id token into a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
