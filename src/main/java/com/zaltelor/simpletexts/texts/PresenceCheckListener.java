package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class PresenceCheckListener implements ValueEventListener {
    final SentCallback parent;

    PresenceCheckListener(SentCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // When the value is null, the push decision depends on the receiver's "online" record.
        if (dataSnapshot.getValue() == null) {
            parent.parent.online.child(parent.parent.receiver).addListenerForSingleValueEvent(new OfflinePushSender(this));
        } else {
            // Both copies are written again.
            parent.parent.messageRef.child(parent.parent.sender).child(parent.parent.receiver).child(parent.parent.time).setValue(parent.parent.roomInfo);
            parent.parent.messageRef.child(parent.parent.receiver).child(parent.parent.sender).child(parent.parent.time).setValue(parent.parent.roomInfo);
            // The stored value is parsed as milliseconds, and a non-numeric value throws
            // NumberFormatException. 1 marks a mute without end and never lapses; otherwise the
            // steps below run only once that time has passed, meaning stored value minus now is
            // below 0.
            if (!("" + dataSnapshot.getValue()).equals("1") && (Long.parseLong("" + dataSnapshot.getValue()) - System.currentTimeMillis()) < 0) {
                parent.parent.noNotif.child(parent.parent.receiver).child(parent.parent.sender).removeValue();
                parent.parent.online.child(parent.parent.receiver).addListenerForSingleValueEvent(new OfflinePushSender(this));
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
