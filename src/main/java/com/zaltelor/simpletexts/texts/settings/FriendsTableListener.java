/*
 * During account deletion, reads this user's friendstable entry, which holds ';'-separated id
 * lists under RECEIVED/id and SENT/id. Each id in RECEIVED gets a one-time SentMarker that removes
 * userId from that user's SENT list. Each id in SENT gets a ReceivedMarker that removes userId
 * from that user's RECEIVED list. The markers read friendsTableRef and userId from this object.
 */
package com.zaltelor.simpletexts.texts.settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.List;

class FriendsTableListener implements ValueEventListener {


    /**
     * Root "friendstable" reference, shared with the markers, which write under
     * friendsTableRef/<friendId>.
     */
    final DatabaseReference friendsTableRef;
    final String userId;


    FriendsTableListener(settings activity,
                         DatabaseReference friendsTableRef,
                         String userId) {
        this.friendsTableRef = friendsTableRef;
        this.userId = userId;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // This user's own entry is removed after this block even when the snapshot holds nothing.
        if (dataSnapshot.getValue() != null) {
            // Concatenating with "" turns a missing child into the text "null", which the checks
            // below reject along with an empty list.
            String received =
                    "" + dataSnapshot
                            .child("RECEIVED")
                            .child("id")
                            .getValue();
            String sent =
                    "" + dataSnapshot.child("SENT")
                            .child("id").getValue();
            if (!received.equals("")
                    && !received.equals("null")) {
                // String.split drops trailing empty strings, so "u1;u3;" gives [u1, u3].
                List<String> rIds =
                        Arrays
                                .asList(received.split(";"));

                // This is the mirror of the SENT block below: each user this account received from
                // loses userId from their SENT list.
                for (String id : rIds) {
                    friendsTableRef
                            .child(id)
                            .child("SENT")
                            .child("id")
                            .addListenerForSingleValueEvent(new SentMarker(
                                    FriendsTableListener.this,
                                    id
                            ));
                }


            }

            //Removing your userId from the RECEIVED ids of everyone you sent to
            if (!sent.equals("")
                    && !sent.equals("null")) {
                List<String> sIds =
                        Arrays
                                .asList(sent.split(";"));


                for (String id : sIds) {
                    friendsTableRef.child(id).child(
                            "RECEIVED").child("id").addListenerForSingleValueEvent(
                            new ReceivedMarker(
                                    FriendsTableListener.this,
                                    id
                            )
                    );
                }
            }

        }
        //Removing your own friendstable entry
        friendsTableRef.child(userId).removeValue();
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
