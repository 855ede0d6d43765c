/*
 * Launch screen: it initializes Firebase, waits one second, then sends the user to rhome or to
 * MainActivity. rhome is chosen only if a user is signed in and the session preferences have both
 * "completed" and "keychecked" set. For a signed-in user, offline persistence is enabled and
 * rhome.schedule is called before anything else. The timer starts in onStart and is cancelled in
 * onStop, so routing happens only while the splash screen is visible.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

public class splash_screen extends AppCompatActivity {
    CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            try {
                // Persistence can only be enabled before the database instance is first used, and
                // a later call throws. Catching the exception lets the splash screen be created
                // again in the same process.
                FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            } catch (Exception e) {
                Log.e("texts", "onCreate: 1" + e.getLocalizedMessage());
            }
            rhome.schedule(getApplicationContext());
        }
        SharedPreferences sessionPrefs = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        setContentView(R.layout.splash);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Lasts 1000 ms in total; the 100 ms ticks do nothing.
        timer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // finish runs before the next activity starts, so the splash screen does not stay
                // in the back stack.
                finish();
                boolean keyChecked =sessionPrefs.getBoolean("keychecked",false);

                if ((user != null) && sessionPrefs.getBoolean("completed", false)&& keyChecked) {
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
                        if (result != null) {
                            String token = result.getToken();
                            MyFirebaseInstanceIDService.saveTokenForUser(token, getApplicationContext());
                        }
                    });

                    // keepSynced keeps these four per-user nodes cached on the device and synced
                    // while the app runs.
                    FirebaseDatabase.getInstance().getReference("messages").child(user.getUid()).keepSynced(true);
                    FirebaseDatabase.getInstance().getReference("key").child(user.getUid()).keepSynced(true);
                    FirebaseDatabase.getInstance().getReference("friends").child(user.getUid()).keepSynced(true);
                    FirebaseDatabase.getInstance().getReference("notification").child(user.getUid()).keepSynced(true);
                    startActivity(new Intent(splash_screen.this, rhome.class));
                } else {
                    startActivity(new Intent(splash_screen.this, MainActivity.class));
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        timer.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
    }
}
