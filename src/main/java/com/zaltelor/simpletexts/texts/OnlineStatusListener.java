/*
 * Decides whether the local user should be notified. It reads online/recipientId, the local user's
 * presence, and carries on only if the status is OFFLINE or lastseen is more than 150000 ms old.
 * It then decrypts the text with the key stored for the sender. Next it attaches a status listener
 * to the sender's copy of the message: under pmessages for private texts, under messages
 * otherwise. If the user is active, the node is missing or the read fails, the check notification
 * is cancelled.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class OnlineStatusListener implements ValueEventListener {
    final UserProfileListener profileListener;
    final String senderName;

    OnlineStatusListener(UserProfileListener profileListener, String senderName) {
        this.profileListener = profileListener;
        this.senderName = senderName;
    }

    @Override
    public void onDataChange(DataSnapshot onlineSnapshot) {
        if(onlineSnapshot.getValue() != null) {
            final String status = "" + onlineSnapshot.child("status").getValue();
            // OFFLINE is tested first, so lastseen is parsed only for other statuses. For example,
            // lastseen 800000 with the clock at 1000000 gives 200000, which is over 150000, so the
            // user counts as away.
            if (status.equals("OFFLINE")
                    || (System.currentTimeMillis()-Long.parseLong(onlineSnapshot.child("lastseen").getValue()+"")) > 150000 ){
                String key = profileListener.lookupListener.notificationListener.mainService.keyPrefs.getString(profileListener.lookupListener.senderId + "", "");
                String decrypted;
                // A text equal to one of the three fixed markers, or containing private in any
                // case, is used as it is. Any other text goes through encryption.decrypt with the
                // key stored under senderId.
                if(!profileListener.lookupListener.message.equals("\uD83D\uDDBC\uFE0FImage") &&
                        !profileListener.lookupListener.message.equals("\uD83C\uDFA5Video") && !profileListener.lookupListener.message.equals("\uD83D\uDCC4Document") && !profileListener.lookupListener.message.toLowerCase().contains("private")) {
                    decrypted = encryption.decrypt(key, profileListener.lookupListener.message);
                } else {
                    decrypted = profileListener.lookupListener.message;
                }
                // The same lower-case contains test picks the pmessages tree, so every text left
                // undecrypted for being private goes to the private chain.
                if (profileListener.lookupListener.message.toLowerCase().contains("private")) {
                    profileListener.lookupListener.notificationListener.mainService.database.getReference("pmessages").child(profileListener.lookupListener.senderId).child(profileListener.lookupListener.recipientId).child(profileListener.lookupListener.time).addValueEventListener(new PrivateMessageStatusListener(this, decrypted));
                } else {
                    profileListener.lookupListener.notificationListener.mainService.database.getReference("messages").child(profileListener.lookupListener.senderId).child(profileListener.lookupListener.recipientId).child(profileListener.lookupListener.time).addValueEventListener(new MessageStatusListener(this, decrypted));
                }
            } else {
                profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
            }
        } else {
            profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        profileListener.lookupListener.notificationListener.mainService.notificationManager.cancel(profileListener.lookupListener.notificationListener.mainService.checkChannelId.hashCode());
    }
}
