// Stand-in for Firebase Auth FirebaseAuth: signs in by phone code or Google id token; the user lasts as long as the process.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import c.a.b.b.h.k;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public FirebaseUser a() {
        return getCurrentUser();
    }

    // getUid
    public String b() {
        FirebaseUser user = current;
        return user == null ? null : user.getUid();
    }

    // signOut
    public void c() {
        current = null;
    }

    public k<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = credential.user();
        if (user == null) {
            return k.of(null, new FirebaseException("The credential is invalid or has expired."));
        }
        current = user;
        return k.of(() -> user, null);
    }
}
