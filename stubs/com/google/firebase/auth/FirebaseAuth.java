// Stand-in for Firebase Auth FirebaseAuth: signs in by phone code or Google id token; the user lasts as long as the process.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static volatile FirebaseUser current;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public String getUid() {
        FirebaseUser user = current;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        current = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = credential.user();
        if (user == null) {
            return Tasks.forException(new FirebaseException("The credential is invalid or has expired."));
        }
        current = user;
        return Tasks.forResult(() -> user);
    }
}
