/*
 * Last step of the non-private chain. It watches the recipient's copy of a message at
 * messages/recipientId/senderId/time. Once that copy has at least four children, it marks both
 * copies NOTIFIED, detaches itself, posts the notification through the service and clears the
 * check notification. The ids, time, sender name and text are all reached back through the
 * MessageStatusListener that created it.
 */
package com.zaltelor.simpletexts.texts;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class MessageNotifiedListener implements ValueEventListener {
    final MessageStatusListener messageStatusListener;

    MessageNotifiedListener(MessageStatusListener messageStatusListener) {
        this.messageStatusListener = messageStatusListener;
    }

    @Override
    public void onDataChange(DataSnapshot notifiedSnapshot) {
        // A missing node, or one with fewer than four children, counts as incomplete. For example,
        // a node holding only two fields goes to the else branch. That branch clears the check
        // notification but leaves this listener attached, so a later write that completes the node
        // still runs the first branch.
        if(notifiedSnapshot.getValue() != null && notifiedSnapshot.getChildrenCount() >= 4) {
            // The status is written to both copies of the message: first the sender's copy
            // (senderId then recipientId), then the recipient's copy, which is the one this
            // listener watches.
            messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("messages").child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId).child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId).child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.time).child("status").setValue("NOTIFIED");
            messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("messages").child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId).child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId).child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.time).child("status").setValue("NOTIFIED");
            // Detaches from the same key chain MessageStatusListener attached it to, with
            // recipientId before senderId, so that later changes to this node no longer reach it.
            messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("messages").child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId).child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId).child(messageStatusListener.onlineStatusListener.profileListener.lookupListener.time).removeEventListener(this);
            // Exceptions here are logged, and the check notification id is passed on all the same.
            try {
                // senderId and recipientId go in as the parameters of the same names, the same
                // as on the private message path.
                messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.sendMessageNotification(messageStatusListener.onlineStatusListener.senderName, messageStatusListener.messageText + "\n", messageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId, messageStatusListener.onlineStatusListener.profileListener.lookupListener.time, messageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId);
                // The check notification was posted in onCreate under the id
                // checkChannelId.hashCode(), so this removes it once the message notification has
                // been requested.
                messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());

            } catch (Exception e) {
                Log.d("texts", "onDataChange: "+ e.getLocalizedMessage());
                messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
            }
        } else {
            Log.d("texts", "onDataChange: cancel");
            messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A refused read also ends the chain by clearing the check notification, and no copy is
        // marked NOTIFIED.
        messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(messageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
    }
}
