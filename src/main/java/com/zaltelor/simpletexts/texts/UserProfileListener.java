/*
 * Reads the sender's user record for the display name. Then it reads online/recipientId, the local
 * user's presence, once and passes both on to an OnlineStatusListener. A missing user record or a
 * refused read cancels the check notification and ends the chain.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;

class UserProfileListener implements ValueEventListener {
    final UserLookupListener lookupListener;

    UserProfileListener(UserLookupListener lookupListener) {
        this.lookupListener = lookupListener;
    }

    @Override
    public void onDataChange(DataSnapshot userSnapshot) {
        if(userSnapshot.getValue() != null) {
            // A record without uname gives null here, and that null is passed on as the sender
            // name.
            final String senderName = (String) userSnapshot.child("uname").getValue();
            // This overwrites a field shared by the whole service; sendMessageNotification reads
            // the image of the sender it is given instead.
            lookupListener.notificationListener.mainService.avatarFile = new File(
                    lookupListener.notificationListener.mainService.getApplicationContext().getCacheDir()
                            + "/"
                            + lookupListener.senderId
                            + ".jpg");
            // recipientId is the local user, so this user's own presence, not the sender's,
            // decides whether a notification is shown.
            FirebaseDatabase.getInstance().getReference("online").child(lookupListener.recipientId).addListenerForSingleValueEvent(new OnlineStatusListener(this, senderName));
        } else {
            lookupListener.notificationListener.mainService.notificationManager.cancel(lookupListener.notificationListener.mainService.checkChannelId.hashCode());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        lookupListener.notificationListener.mainService.notificationManager.cancel(lookupListener.notificationListener.mainService.checkChannelId.hashCode());
    }
}
