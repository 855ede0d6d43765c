package com.zaltelor.simpletexts.texts.settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Takes this user's id out of one friend's ';'-separated id list and writes the result back under
 * that friend.
 */
class FriendIdWriter implements ValueEventListener {


    final FriendIdListener parent;
    final String friendId;

    FriendIdWriter(FriendIdListener parent, String friendId) {
        this.parent = parent;
        this.friendId = friendId;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            // Example with userId "u2": "u1;u2;u3;" gives "u1;u3;"; "u2;u22;" gives "u22;".
            String toWrite = without(dataSnapshot.getValue().toString(), parent.userId);

            parent.friendsRef.child(friendId).child("id").setValue(toWrite);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }

    /** The ';'-separated list without each element equal to id, a trailing ';' kept; also used by
     *  SentMarker and ReceivedMarker. */
    static String without(String list, String id) {
        List<String> ids = new ArrayList<>(Arrays.asList(list.split(";", -1)));
        ids.removeAll(Collections.singleton(id));
        return String.join(";", ids);
    }
}
