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
    public void a(DataSnapshot dataSnapshot) {
        // When e() is null, the push decision depends on the receiver's "online" record.
        if (dataSnapshot.e() == null) {
            parent.parent.online.a(parent.parent.receiver).a(new OfflinePushSender(this));
        } else {
            // Both copies are written again.
            parent.parent.messageRef.a(parent.parent.sender).a(parent.parent.receiver).a(parent.parent.time).a(parent.parent.roomInfo);
            parent.parent.messageRef.a(parent.parent.receiver).a(parent.parent.sender).a(parent.parent.time).a(parent.parent.roomInfo);
            // The stored value is parsed as milliseconds, and a non-numeric value throws
            // NumberFormatException. 1 marks a mute without end and never lapses; otherwise the
            // steps below run only once that time has passed, meaning stored value minus now is
            // below 0.
            if (!("" + dataSnapshot.e()).equals("1") && (Long.parseLong("" + dataSnapshot.e()) - System.currentTimeMillis()) < 0) {
                parent.parent.noNotif.a(parent.parent.receiver).a(parent.parent.sender).f();
                parent.parent.online.a(parent.parent.receiver).a(new OfflinePushSender(this));
            }
        }
    }

    @Override
    public void a(DatabaseError databaseError) {

    }
}
