/*
 * Watches notification/<user id> and turns each pending child, keyed by the writer's id, into a
 * chain. It deletes the entry and, once the delete succeeds, starts a UserLookupListener with the
 * sender, the receiver, the trimmed message and the time.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class UserNotificationListener implements ValueEventListener {
    final MyFirebaseMessagingService mainService;

    UserNotificationListener(MyFirebaseMessagingService mainService) {
        this.mainService = mainService;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        if(snapshot.getValue() != null) {
        for (DataSnapshot child : snapshot.getChildren()) {
            if(child.getValue() == null || child.getChildrenCount() <= 0) {
                mainService.notificationManager.cancel(mainService.checkChannelId.hashCode());
                continue;
            }
            final String receiver = snapshot.getKey() + "";
            final String sender = child.getKey() + "";
            final String time = child.child("time").getValue() + "";
            final String message = (child.child("message").getValue() + "").trim();
            // An entry without a time is skipped without being deleted or cancelling anything, so
            // it remains and is seen again on the next change.
            if(time.equals("null")) continue;
            // Deleting the entry changes the watched node, so this method runs again without that
            // entry. When the last one is gone the value is null, and the else branch clears the
            // check notification.
            mainService.database.getReference("notification")
                    .child(receiver).child(sender)
                    .removeValue()
                    .addOnSuccessListener(new UserLookupListener(this, sender, receiver, message, time));
        }} else {
            mainService.notificationManager.cancel(mainService.checkChannelId.hashCode());
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        mainService.notificationManager.cancel(mainService.checkChannelId.hashCode());
    }
}
