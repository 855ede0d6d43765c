package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Checks the sender's copy under messages, then moves on to the recipient's copy with sender and
 * recipient swapped.
 */
class MessageStatusListener implements ValueEventListener {
    final OnlineStatusListener onlineStatusListener;
    final String messageText;

    MessageStatusListener(OnlineStatusListener onlineStatusListener, String messageText) {
        this.onlineStatusListener = onlineStatusListener;
        this.messageText = messageText;
    }

    @Override
    public void onDataChange(DataSnapshot messageSnapshot) {
        if(messageSnapshot.e() != null && messageSnapshot.b() >= 4){
            // Same key chain as the b(...) call in OnlineStatusListener, so the keys must keep
            // this order.
            onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.a("messages").a(onlineStatusListener.profileListener.lookupListener.senderId).a(onlineStatusListener.profileListener.lookupListener.recipientId).a(onlineStatusListener.profileListener.lookupListener.time).c(this);
            onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.a("messages").a(onlineStatusListener.profileListener.lookupListener.recipientId).a(onlineStatusListener.profileListener.lookupListener.senderId).a(onlineStatusListener.profileListener.lookupListener.time).b(new MessageNotifiedListener(this));

        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
    }
}
