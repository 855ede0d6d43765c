package com.zaltelor.simpletexts.texts;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    static void saveTokenForUser(String fcmToken, Context context) {
        String uid = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("uid", "");
        if (!uid.equals(""))
            FirebaseDatabase.getInstance().a("tokenid").child(uid).a((Object) fcmToken);

    }

    @Override
    public void b(String refreshedToken) {
        super.b(refreshedToken);

        MyFirebaseInstanceIDService.saveTokenForUser(refreshedToken, getApplicationContext());
    }
}
