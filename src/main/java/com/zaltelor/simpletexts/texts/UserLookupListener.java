/*
 * Runs once the pending notification entry has been deleted, and reads users/senderId once for a
 * UserProfileListener. Its fields hold the two ids, the raw message and its time, which every
 * later step reaches through this object.
 */
package com.zaltelor.simpletexts.texts;

class UserLookupListener implements com.google.android.gms.tasks.OnSuccessListener<Void> {
    final UserNotificationListener notificationListener;
    final String senderId;
    final String recipientId;
    final String message;
    final String time;

    UserLookupListener(UserNotificationListener notificationListener, String senderId, String recipientId, String message, String time) {
        this.notificationListener = notificationListener;
        this.senderId = senderId;
        this.recipientId = recipientId;
        this.message = message;
        this.time = time;
    }

    @Override
    public void onSuccess(Void aVoid) {
        notificationListener.mainService.database.getReference("users")
                .child("" + senderId)
                .addListenerForSingleValueEvent(new UserProfileListener(this));
    }
}
