package com.zaltelor.simpletexts.texts;

import c.a.b.b.h.g_2;

/**
 * Runs after both copies are written and moves on to the receiver's "nonotif" entry for this
 * sender.
 */
class SentCallback implements g_2<Void> {
    final MessageSendCallback parent;

    SentCallback(MessageSendCallback parent) {
        this.parent = parent;
    }

    @Override
    public void a(Void result) {
        parent.noNotif.a(parent.receiver).a(parent.sender).b().a(new PresenceCheckListener(this));
    }
}
