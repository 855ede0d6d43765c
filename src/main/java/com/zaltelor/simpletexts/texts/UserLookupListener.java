package com.zaltelor.simpletexts.texts;

/**
 * Carries sender, receiver, message and time from one child onward. On callback it reads the
 * sender's entry under users.
 */
class UserLookupListener implements c.a.b.b.h.g_2<Void> {
    final UserNotificationListener notificationListener;
    final String senderId;
    final String recipientId;
    final String message;
    final String time;

    UserLookupListener(UserNotificationListener notificationListener, String sender, String receiver, String message, String iddate) {
        this.notificationListener = notificationListener;
        this.senderId = sender;
        this.recipientId = receiver;
        this.message = message;
        this.time = iddate;
    }

    @Override
    public void a(Void aVoid) {
        notificationListener.mainService.database.a("users")
                .a("" + senderId)
                .a(new UserProfileListener(this));
    }
}
