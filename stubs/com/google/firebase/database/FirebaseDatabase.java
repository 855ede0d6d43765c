// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-process tree shared by every caller.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    /** For tests: empties the tree and drops every listener. */
    public static void resetForTests() {
        Repo.reset();
    }
}
