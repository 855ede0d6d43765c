/*
 * Third stage: after the receiver's copy is saved, it reads once the receiver's "nonotif" entry
 * for this sender and passes the result to PresenceCheckListener.
 */
package com.zaltelor.simpletexts.texts;

import com.google.android.gms.tasks.OnSuccessListener;

class SentCallback implements OnSuccessListener<Void> {
    final MessageSendCallback parent;

    SentCallback(MessageSendCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Void result) {
        parent.noNotif.child(parent.receiver).child(parent.sender).getRef().addListenerForSingleValueEvent(new PresenceCheckListener(this));
    }
}
