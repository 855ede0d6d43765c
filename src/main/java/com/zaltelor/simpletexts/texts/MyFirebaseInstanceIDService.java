/*
 * Keeps the messaging token for the signed-in user under tokenid/<uid>. It is written both when
 * MainActivity fetches the token at launch and when Firebase issues a new one.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    /**
     * Skips the write when no uid is stored in session prefs yet.
     */
    static void saveTokenForUser(String fcmToken, Context context) {
        String uid = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("uid", "");
        if (!uid.equals(""))
            FirebaseDatabase.getInstance().getReference("tokenid").child(uid).setValue(fcmToken);

    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        MyFirebaseInstanceIDService.saveTokenForUser(refreshedToken, getApplicationContext());
    }
}
