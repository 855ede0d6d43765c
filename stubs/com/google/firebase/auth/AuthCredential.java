// Stand-in for Firebase Auth AuthCredential: a Google id token to sign in with.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    // The user this credential proves, or null when Google Sign-In never issued the token.
    FirebaseUser user() {
        GoogleSignInAccount account = idToken == null ? null : GoogleSignInAccount.issued(idToken);
        return account == null ? null : new FirebaseUser(account.getEmail(), null, account.getDisplayName());
    }
}
