/*
 * Second stage of sending a message. It holds every value sendMessage gathered, and once the
 * sender's copy is saved it writes the same RoomInfo under receiver/sender/time. SentCallback,
 * PresenceCheckListener and the push writers then reach these fields through their parent
 * references, so the fields stay fixed for the whole chain.
 */
package com.zaltelor.simpletexts.texts;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.database.DatabaseReference;
import com.zaltelor.simpletexts.texts.model.RoomInfo;

final class MessageSendCallback implements OnSuccessListener<Void> {
    final DatabaseReference messageRef;
    final String receiver;
    final String sender;
    final String time;
    final RoomInfo roomInfo;
    final DatabaseReference noNotif;
    final DatabaseReference online;
    final int type;
    final String chatType;
    final String text;
    final String tokenId;
    final DatabaseReference notification;

    MessageSendCallback(DatabaseReference messageRef, String receiver, String sender, String time, RoomInfo roomInfo, DatabaseReference noNotif, DatabaseReference online, int type, String chatType, String text, String tokenId, DatabaseReference notification) {
        this.messageRef = messageRef;
        this.receiver = receiver;
        this.sender = sender;
        this.time = time;
        this.roomInfo = roomInfo;
        this.noNotif = noNotif;
        this.online = online;
        this.type = type;
        this.chatType = chatType;
        this.text = text;
        this.tokenId = tokenId;
        this.notification = notification;
    }

    @Override
    public void onSuccess(Void result) {
        // The receiver's copy reuses the same time key, so both copies sit under matching keys;
        // the next stage runs only if this write succeeds.
        messageRef.child(receiver).child(sender).child(time).setValue(roomInfo).addOnSuccessListener(new SentCallback(this));
    }
}
