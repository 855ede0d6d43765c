/*
 * Writes an offline notification for a sent message when the node it was attached to holds the
 * string "OFFLINE". It reaches the message data through parent.parent.parent, the
 * MessageSendCallback at the root of the chain.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Reached only after a "nonotif" time has passed. It writes "message", "time" and "tokenid" as
 * three separate children under notification/receiver/sender.
 */
class OfflineMessageWriter implements ValueEventListener {
    final PresenceCheckListener parent;

    OfflineMessageWriter(PresenceCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            // Compares the whole value to "OFFLINE", unlike OfflinePushSender, which reads a
            // "status" child.
            if (dataSnapshot.getValue().equals("OFFLINE")) {
                // Setting three children one at a time leaves any other children under
                // notification/receiver/sender in place.
                parent.parent.parent.notification.child(parent.parent.parent.receiver).child(parent.parent.parent.sender).child("message").setValue(parent.parent.parent.text);
                parent.parent.parent.notification.child(parent.parent.parent.receiver).child(parent.parent.parent.sender).child("time").setValue(parent.parent.parent.time);
                parent.parent.parent.notification.child(parent.parent.parent.receiver).child(parent.parent.parent.sender).child("tokenid").setValue(parent.parent.parent.tokenId);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
