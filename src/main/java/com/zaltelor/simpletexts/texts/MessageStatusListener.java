/*
 * Middle step of the non-private chain. It waits on the sender's copy of a message at
 * messages/senderId/recipientId/time until that node holds at least four children. It then
 * detaches and hands over to a MessageNotifiedListener on the recipient's copy, where the two ids
 * are swapped. It carries the decrypted text forward for the notification.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class MessageStatusListener implements ValueEventListener {
    final OnlineStatusListener onlineStatusListener;
    final String messageText;

    MessageStatusListener(OnlineStatusListener onlineStatusListener, String messageText) {
        this.onlineStatusListener = onlineStatusListener;
        this.messageText = messageText;
    }

    @Override
    public void onDataChange(DataSnapshot messageSnapshot) {
        // With no value or fewer than four children, nothing happens here. No check notification
        // is cancelled, and the listener stays attached, so the next change to the node is checked
        // again.
        if(messageSnapshot.getValue() != null && messageSnapshot.getChildrenCount() >= 4){
            // Same key chain as the listener added in OnlineStatusListener, so the keys must keep
            // this order.
            onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("messages").child(onlineStatusListener.profileListener.lookupListener.senderId).child(onlineStatusListener.profileListener.lookupListener.recipientId).child(onlineStatusListener.profileListener.lookupListener.time).removeEventListener(this);
            onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("messages").child(onlineStatusListener.profileListener.lookupListener.recipientId).child(onlineStatusListener.profileListener.lookupListener.senderId).child(onlineStatusListener.profileListener.lookupListener.time).addValueEventListener(new MessageNotifiedListener(this));

        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A refused read clears the check notification.
        onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
    }
}
