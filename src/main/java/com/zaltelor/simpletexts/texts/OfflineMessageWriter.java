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
    public void a(DataSnapshot dataSnapshot) {
        if (dataSnapshot.e() != null) {
            // Unlike OfflinePushSender, this writes the raw text whatever the type or chat.
            if (dataSnapshot.e().equals("OFFLINE")) {
                parent.parent.parent.notification.a(parent.parent.parent.receiver).a(parent.parent.parent.sender).a("message").a((Object) parent.parent.parent.text);
                parent.parent.parent.notification.a(parent.parent.parent.receiver).a(parent.parent.parent.sender).a("time").a((Object) parent.parent.parent.time);
                parent.parent.parent.notification.a(parent.parent.parent.receiver).a(parent.parent.parent.sender).a("tokenid").a((Object) parent.parent.parent.tokenId);
            }
        }
    }

    @Override
    public void a(DatabaseError databaseError) {

    }
}
