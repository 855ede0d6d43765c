// Stand-in for Firebase Realtime Database's ValueEventListener; implementations override one spelling of each pair.
package com.google.firebase.database;

public interface ValueEventListener {
    default void onDataChange(DataSnapshot snapshot) {
        a(snapshot);
    }

    default void onCancelled(DatabaseError error) {
        a(error);
    }

    default void a(DataSnapshot snapshot) {
        onDataChange(snapshot);
    }

    default void a(DatabaseError error) {
        onCancelled(error);
    }
}
