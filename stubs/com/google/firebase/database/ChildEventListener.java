// Stand-in for Firebase Realtime Database's ChildEventListener (a = changed, b = added, c = moved).
package com.google.firebase.database;

public interface ChildEventListener {
    default void onChildAdded(DataSnapshot snapshot, String previousKey) {
        b(snapshot, previousKey);
    }

    default void onChildChanged(DataSnapshot snapshot, String previousKey) {
        a(snapshot, previousKey);
    }

    default void onChildMoved(DataSnapshot snapshot, String previousKey) {
        c(snapshot, previousKey);
    }

    void onChildRemoved(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);

    default void a(DataSnapshot snapshot, String previousKey) {
    }

    default void b(DataSnapshot snapshot, String previousKey) {
    }

    default void c(DataSnapshot snapshot, String previousKey) {
    }
}
