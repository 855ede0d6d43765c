package com.zaltelor.simpletexts.texts.settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Takes this user's id out of one friend's ';'-separated id list and writes the result back under
 * that friend.
 */
class FriendIdWriter implements ValueEventListener {


    final FriendIdListener parent;
    final String friendId;

    FriendIdWriter(FriendIdListener t, String friendId) {
        this.parent = t;
        this.friendId = friendId;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.e() != null) {
            // Example with userId "u2": "u1;u2;u3" gives "u1;;u3", then "u1;u3".
            String toWrite =
                    "" + dataSnapshot.e().toString()
                            .replace(parent.userId, "")
                            .replace(";;", ";");

            parent.friendsRef.a(friendId).a("id").a((Object) toWrite);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
