// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-process tree shared by every caller.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public static FirebaseDatabase b() {
        return getInstance();
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public DatabaseReference a(String path) {
        return getReference(path);
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public void a(boolean enabled) {
        setPersistenceEnabled(enabled);
    }

    /** For tests: empties the tree and drops every listener. */
    public static void resetForTests() {
        Repo.reset();
    }
}
