/*
 * During account deletion, reads the ';'-separated id list at friends/<userId>/id. For each
 * non-empty id, it registers a one-time FriendIdWriter that strips userId from that friend's list
 * at friends/<id>/id. The writers read friendsRef and userId through this object. After the
 * writers are scheduled, this user's own friends node is removed.
 */
package com.zaltelor.simpletexts.texts.settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.List;

class FriendIdListener implements ValueEventListener {

    /**
     * Root "friends" reference; this class and each FriendIdWriter build their child paths from
     * it.
     */
    final DatabaseReference friendsRef;
    final String userId;

    FriendIdListener(
            settings activity,
            DatabaseReference friendsRef,
            String userId) {
        this.friendsRef = friendsRef;
        this.userId = userId;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            // Unlike FriendsTableListener, this makes no "null" text check. It calls toString()
            // directly after the null test; an emptied list ("") gives one empty id, skipped below.
            List<String> friendIds = Arrays.asList(
                    dataSnapshot.getValue().toString().split(";")
            );

            for (String id : friendIds) {
                if (!id.equals("")) {
                    // The read is single-value, so each writer edits the friend's list as it
                    // stands when that read returns.
                    friendsRef.child(id).child("id").addListenerForSingleValueEvent(
                            new FriendIdWriter(
                                    FriendIdListener.this,
                                    id
                            )
                    );
                }
            }
            friendsRef.child(userId).removeValue();
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
