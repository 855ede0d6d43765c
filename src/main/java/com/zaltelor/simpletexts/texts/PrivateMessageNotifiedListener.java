/*
 * Last step of the private chain, watching the recipient's copy of a message at
 * pmessages/recipientId/senderId/time. Once that copy has at least four children, it marks that
 * copy NOTIFIED, detaches and posts the notification. It then clears the check notification and
 * finally marks the sender's copy NOTIFIED too. Nothing here catches an exception from
 * sendMessageNotification, so a throw there skips the cancel and the last status write.
 */
package com.zaltelor.simpletexts.texts;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class PrivateMessageNotifiedListener implements ValueEventListener {
    final PrivateMessageStatusListener privateMessageStatusListener;

    PrivateMessageNotifiedListener(PrivateMessageStatusListener privateMessageStatusListener) {
        this.privateMessageStatusListener = privateMessageStatusListener;
    }

    @Override
    public void onDataChange(DataSnapshot notifiedSnapshot) {
        // A missing node, or one with fewer than four children, goes to the else branch. That
        // branch clears the check notification but leaves this listener attached, so a later write
        // that completes the node still runs the first branch.
        if(notifiedSnapshot.getValue() != null && notifiedSnapshot.getChildrenCount() >= 4) {
            // The watched recipient's copy is marked first, before this listener is removed; the
            // sender's copy is marked only at the end.
            privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("pmessages").child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId).child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId).child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.time).child("status").setValue("NOTIFIED");
            // Same key chain as the listener added in PrivateMessageStatusListener, so the key order
            // must match.
            privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("pmessages").child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId).child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId).child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.time).removeEventListener(this);
            Log.d("texts", "sendnnnnnn");
            // senderId and recipientId go in as the parameters of the same names, which
            // sendMessageNotification expects. A newline is appended to the text.
            privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.sendMessageNotification(privateMessageStatusListener.onlineStatusListener.senderName, privateMessageStatusListener.messageText + "\n", privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId, privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.time, privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId);
            // Removes the check notification that onCreate posted under the id
            // checkChannelId.hashCode().
            privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
            // Runs after sendMessageNotification returns. That is before its own database read
            // completes and the notification actually appears.
            privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("pmessages").child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.senderId).child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.recipientId).child(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.time).child("status").setValue("NOTIFIED");
        } else {
            Log.d("texts", "onDataChange: cancel");
            privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A refused read clears the check notification and marks neither copy.
        privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(privateMessageStatusListener.onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
    }
}
