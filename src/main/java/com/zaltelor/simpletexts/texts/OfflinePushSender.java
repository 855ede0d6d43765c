/*
 * Decides the push content once the receiver's "online" record is read. If its "status" child is
 * "OFFLINE", it builds a map with a label chosen by message type, the send time and the token id.
 * It then writes that map as the whole notification/receiver/sender node, so a newer message
 * replaces the earlier entry from the same sender.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

class OfflinePushSender implements ValueEventListener {
    final PresenceCheckListener parent;

    OfflinePushSender(PresenceCheckListener parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            // Appending "" turns a missing status into "null", so no push is written and no
            // exception is thrown.
            if ((dataSnapshot.child("status").getValue() + "").equals("OFFLINE")) {
                HashMap<String, Object> pushRecord = new HashMap();
                String pushText;
                switch (parent.parent.parent.type) {
                    case 1:
                        pushText = "\uD83D\uDDBC\uFE0FImage";
                        break;
                    case 2:
                        pushText = "\uD83C\uDFA5Video";
                        break;
                    case 0:
                        // Private chats never put their text into the push; the label "Private
                        // Message" is sent instead.
                        pushText = parent.parent.parent.chatType.equals("pvt") ? "Private Message" : parent.parent.parent.text;
                        break;
                    case 3:
                        pushText = "\uD83D\uDCC4Document";
                        break;
                    // For any other type the "message" key is left out, but time and token id are
                    // still written.
                    default:
                        pushText = null;
                        break;
                }

                if (pushText != null) {
                    pushRecord.put("message", pushText);
                }
                pushRecord.put("time", parent.parent.parent.time);
                pushRecord.put("tokenid", parent.parent.parent.tokenId);
                // Stored under receiver/sender, where the receiver's service looks.
                parent.parent.parent.notification.child(parent.parent.parent.receiver).child(parent.parent.parent.sender).setValue(pushRecord);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
