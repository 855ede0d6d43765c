/*
 * Middle step of the private chain. It waits on the sender's copy at
 * pmessages/senderId/recipientId/time until it holds at least four children. It then detaches and
 * attaches a PrivateMessageNotifiedListener to the recipient's copy, passing the text on.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class PrivateMessageStatusListener implements ValueEventListener {
    final OnlineStatusListener onlineStatusListener;
    final String messageText;

    PrivateMessageStatusListener(OnlineStatusListener onlineStatusListener, String messageText) {
        this.onlineStatusListener = onlineStatusListener;
        this.messageText = messageText;
    }

    @Override
    public void onDataChange(DataSnapshot messageSnapshot) {
        // Unlike the non-private status step, a missing or short node here cancels the check
        // notification at once. This listener stays attached and still checks each later change.
        if(messageSnapshot.getValue() != null && messageSnapshot.getChildrenCount() >= 4){
            // The removal uses the same key chain this listener was given in OnlineStatusListener. The
            // keys must stay in that order to reach the same node.
            onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference("pmessages").child(onlineStatusListener.profileListener.lookupListener.senderId).child(onlineStatusListener.profileListener.lookupListener.recipientId).child(onlineStatusListener.profileListener.lookupListener.time).removeEventListener(this);
            // The recipient's copy reverses the two ids. PrivateMessageNotifiedListener later
            // removes itself from this same key chain.
            onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.database.getReference(  "pmessages").child(onlineStatusListener.profileListener.lookupListener.recipientId).child(onlineStatusListener.profileListener.lookupListener.senderId).child(onlineStatusListener.profileListener.lookupListener.time).addValueEventListener(new PrivateMessageNotifiedListener(this));
        }  else {
            onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A refused read also clears the check notification.
        onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(onlineStatusListener.profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
    }
}
