// Stand-in for Firebase FirebaseInstanceId: one random token per install, kept in SharedPreferences; a new token is
// handed to the app's messaging service (the one declared for com.google.firebase.MESSAGING_EVENT).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

/**
 * Firebase gets the token from its servers and may later replace it; here a random UUID is made
 * locally once and kept until the app's data is cleared.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        Context context = FirebaseApp.context();
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
            ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
            if (service != null) {
                try {
                    context.startService(intent.setClassName(context, service.serviceInfo.name)
                            .setAction(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token));
                } catch (IllegalStateException e) {
                    Log.w("FirebaseInstanceId", "token not delivered: " + e);
                }
            }
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
