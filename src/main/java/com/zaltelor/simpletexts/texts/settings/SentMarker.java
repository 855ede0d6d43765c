/*
 * Mirror of ReceivedMarker for the SENT list: it reads friendstable/<friendId>/SENT/id once, drops
 * parent.userId from it and writes the rest back.
 */
package com.zaltelor.simpletexts.texts.settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class SentMarker implements ValueEventListener {

    final FriendsTableListener parent;
    final String friendId;

    SentMarker(FriendsTableListener parent, String friendId) {
        this.parent = parent;
        this.friendId = friendId;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // A friend with no SENT list is left as is, so no empty list is created.
        if (dataSnapshot.getValue() != null) {
            String sent =
                    "" + dataSnapshot.getValue().toString();

            // Example with userId "u2": "u1;u2;u3" becomes "u1;u3"; "u2;u22" becomes "u22".
            String toWrite = FriendIdWriter.without(sent, parent.userId);

            // The list is written even when userId was not in it.
            parent.friendsTableRef.child(friendId).child("SENT").child("id").setValue(toWrite);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
