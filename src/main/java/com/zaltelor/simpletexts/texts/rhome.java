/*
 * Runs the signed-in home screen: a toolbar menu, and three icon tabs kept in step with a
 * ViewPager whose pages come from HomePagerAdapter. Its lifecycle callbacks write ONLINE or
 * OFFLINE and a last-seen time under online/<uid> in Firebase Realtime Database through
 * setOnlineStatus. onStart shows a first-run welcome dialog or a profile-image tip, and keeps a
 * "New Friend Request" banner in step with requests/<uid> until onStop removes that listener. Menu
 * actions load a rewarded ad, open other screens, switch the light or dark theme, or sign out.
 * Signing out updates presence, clears four preference files and local storage, and then returns
 * to the splash screen.
 */
package com.zaltelor.simpletexts.texts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.zaltelor.simpletexts.texts.adapter.HomePagerAdapter;
import com.zaltelor.simpletexts.texts.experiments.job;
import com.zaltelor.simpletexts.texts.messaging.service;
import com.zaltelor.simpletexts.texts.settings.settings;

import java.io.File;

public class rhome extends AppCompatActivity
{
    /**
     * The "session" preferences hold the theme, bg_color and pimgtutshown keys; they are set in
     * onCreate, so onStart and the menu handlers depend on onCreate having run first.
     */
    private SharedPreferences sessionPrefs;
    /**
     * The "messages" preferences hold the "intro" flag that records whether the welcome dialog was
     * dismissed or skipped.
     */
    private SharedPreferences messagePrefs;
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardAd;
    private String userId;
    private TabLayout tabLayout;
    /**
     * Screen size in pixels, taken from the default display in onCreate and left static so other
     * classes can read it; it is 0 until the first onCreate.
     */
    public static int screenWidth;
    public static int screenHeight;
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    /** Shows the new-request banner while started; removed in onStop. */
    private ValueEventListener requestsListener;

    /**
     * Starts MyFirebaseMessagingService and then sets two delayed wake-ups: a JobScheduler job for
     * job.class and an exact RTC alarm that broadcasts to service.class; any exception is only
     * logged.
     */
    public static void schedule(Context context)
    {

            try {
                Log.d("texts","schedules started");
                Intent serviceIntent = new Intent(context, MyFirebaseMessagingService.class);
                context.startService(serviceIntent);
                ComponentName component = new ComponentName(context, job.class);
                // Job id 0 is fixed, so each call schedules the same job id again; it may run
                // between 50 s and 60 s from now, whether or not the device is charging.
                JobInfo.Builder builder = new JobInfo.Builder(0, component);
                builder.setMinimumLatency(50000);
                builder.setOverrideDeadline(60000);
                builder.setRequiresCharging(false);
                JobScheduler manager = null;
                // getSystemService(Class) needs API 23, so on older devices manager stays null and
                // no job is scheduled; the alarm below is still set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    manager = context.getSystemService(JobScheduler.class);
                }
                if (manager != null) {
                    manager.schedule(builder.build());
                }

                Intent intent = new Intent(context,service.class);
                // The same request code and intent are used on every call, so cancel below matches
                // and removes an alarm set by an earlier call before the new one is set.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 234324243, intent, 0);
                AlarmManager alarm = (AlarmManager)context.getSystemService(ALARM_SERVICE);
                if(alarm != null) {
                    Log.d("texts","schedules: alarm");
                    alarm.cancel(pIntent);
                    // The alarm fires 250000 ms, that is 250 s, after the current wall-clock time
                    // and can wake the device.
                    alarm.setExact(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+250000,pIntent);
                }
            }catch (Exception e)
            {
                Log.e("texts","schedules: "+e.getLocalizedMessage());
            }



    }

    /**
     * Posts to the main looper a task that starts a new background thread; that thread writes
     * status and lastseen under online/<uid>, but only if a Firebase user is signed in at that
     * moment. The lastseen value is the epoch millis as a string.
     */
    public static void setOnlineStatus(final String status, final String uid)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                            FirebaseDatabase.getInstance().getReference("online/" + uid).child("status").setValue(status);
                            FirebaseDatabase.getInstance().getReference("online/" + uid).child("lastseen").setValue("" + System.currentTimeMillis());
                        }
                    }
                });
                thread.start();
            }
        });

    }
    /**
     * Gets the rewarded-video instance and attaches a listener that shows the ad as soon as it
     * loads, then starts the load through showReward.
     */
    private void loadAd(){


        rewardAd = MobileAds.getRewardedVideoAdInstance(this);

        rewardAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
            }

            @Override
            public void onRewardedVideoCompleted() {
                Toast.makeText(getApplicationContext(), "Thanks For viewing the ad it helped me a lot", Toast.LENGTH_LONG).show();


            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                // Ad left application.
                Toast.makeText(getApplicationContext(), "you left the ad,i did'nt get anything", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdLoaded() {
                Toast.makeText(getApplicationContext(), "AD LOADED", Toast.LENGTH_SHORT).show();
                // The ad is shown from this callback because showReward asks for the load and
                // returns right away, before the ad has arrived.
                rewardAd.show();
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem) {
                Toast.makeText(getApplicationContext(), "Thanks For viewing the ad it helped me a lot", Toast.LENGTH_LONG).show();
            }
        });

        showReward();
    }


    private void showReward()
    {
        rewardAd.loadAd(getString(R.string.reward_id), new com.google.android.gms.ads.AdRequest.Builder().build());
        // Only true if an earlier load has already finished; on a first load the listener's
        // onRewardedVideoAdLoaded does the showing.
        if(rewardAd.isLoaded()) {
            rewardAd.show();
        }
    }

    /**
     * Deletes files and empty directories under the given directory. A non-empty subdirectory is
     * descended into, but is not itself deleted in that same pass, so the starting directory is
     * kept.
     */
    void deleteRecursively(File fileOrDirectory) {
        for (File child : fileOrDirectory.listFiles()) {
            if (child.isDirectory() && child.listFiles().length>0) {
                deleteRecursively(child);
            } else {

                child.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Presence is written as ONLINE with a fresh lastseen, using auth.getUid() rather than the
        // cached userId, and then the activity finishes.
        super.onBackPressed();
        database.getReference("online/"+auth.getUid()).child("status").setValue("ONLINE");
        database.getReference("online/" + auth.getUid()).child("lastseen").setValue("" + System.currentTimeMillis());
        finish();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If any of storage write, storage read or camera is missing, all three are asked for
        // together under request code 1, which onRequestPermissionsResult handles.
        if (ContextCompat.checkSelfPermission(rhome.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(rhome.this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(rhome.this,
                android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){

                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA};

                ActivityCompat.requestPermissions(rhome.this,
                        permissions,
                        1);


        }
        sessionPrefs = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        messagePrefs = getApplicationContext().getSharedPreferences("messages", MODE_PRIVATE);
        // The theme has to be read and applied with setTheme before setContentView, or the
        // inflated views would not pick it up; an unset theme counts as "white", so it falls back
        // to AppTheme.
        String theme = sessionPrefs.getString("theme","white");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // Concatenating with "" turns a null theme into "null", so the comparison cannot throw.
        if((""+theme).equals("dark")){
            setTheme(R.style.DarkTheme);

        }else
        {
            setTheme(R.style.AppTheme);

        }

        setContentView(R.layout.rhome);

            Toolbar toolbar = findViewById(R.id.tlbar);
        setSupportActionBar(toolbar);




        tabLayout = findViewById(R.id.tab_layout);
        // Three tabs are added in this order (messages, friends, add person); index 2, the third,
        // is the one the friend-request banner selects in onStart.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.message));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.friends));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.baseline_person_add_white_48dp));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);



        // Cached here for the Firebase paths used later; onStart, onPause and onStop all use this
        // value.
        userId = auth.getUid();

        // Registers the user's number if it is not mapped yet
        database.getReference("numbers").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Runs only when numbers/<uid> has no value. It then reads users/<uid> and, if
                // that exists, stores the uid under numbers/<that user's number field>, with the
                // number turned into a string key.
                if (dataSnapshot.getValue() == null) {
                    database.getReference("users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                database.getReference("numbers").child(dataSnapshot.child("number").getValue() + "").setValue(userId);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        final ViewPager viewPager =  findViewById(R.id.pager);
        // A limit of 3 keeps the pages next to the current one alive, so the three fragments are
        // not rebuilt as the user swipes between tabs.
        viewPager.setOffscreenPageLimit(3);
        final HomePagerAdapter adapter = new HomePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // The page listener moves the tab indicator when the user swipes, and the tab listener
        // below moves the pager when a tab is tapped, so the two stay in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.homemenu, menu);
        super.onCreateOptionsMenu(menu);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.donate:
                // Loading is asynchronous; the toast shows right away and the ad appears once the
                // listener set in loadAd sees it loaded.
                loadAd();
                Toast.makeText(this,"Loading Ad",Toast.LENGTH_SHORT).show();
                break;

            case R.id.webtexts:
                intent = new Intent(this,textsweb.class);
                startActivity(intent);
                break;
            case R.id.signoutmenu:
                // Sign-out is a chain of steps. Once status OFFLINE is stored, lastseen is
                // written; once that succeeds, local data is wiped and the user is signed out. If
                // either write fails, no later step runs and the user stays signed in.
                database.getReference("online/" + userId).child("status").setValue("OFFLINE").addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        database.getReference("online/" + userId).child("lastseen").setValue("" + System.currentTimeMillis()).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // commit() writes synchronously and returns whether it succeeded;
                                // && stops at the first failure, so the later files stay uncleared
                                // and none of the steps below run.
                                if (getSharedPreferences("key", MODE_PRIVATE).edit().clear().commit()
                                        && getSharedPreferences("session", MODE_PRIVATE).edit().clear().commit()
                                        && getSharedPreferences("messages", MODE_PRIVATE).edit().clear().commit()
                                        && getSharedPreferences("notif", MODE_PRIVATE).edit().clear().commit()) {
                                    // Cache and files directories are emptied before the Firebase
                                    // signOut, and the splash screen is then started as a new task
                                    // while this screen finishes.
                                    deleteRecursively(getCacheDir());
                                    deleteRecursively(getFilesDir());
                                    stopService(new Intent(rhome.this, service.class));
                                    FirebaseAuth.getInstance().signOut();
                                    startActivity(new Intent(rhome.this, splash_screen.class));
                                    finish();
                                }
                            }
                        });
                    }
                });
                break;
            case R.id.settings:
                intent = new Intent(this,settings.class);
                startActivity(intent);
                break;

            case R.id.theme_switch:
                // Switches between white and dark and stores a matching bg_color; the activity is
                // then finished and started again so that onCreate applies the new theme.
                if(sessionPrefs.getString("theme","white").equals("white")){
                    sessionPrefs.edit().putString("bg_color","#000000").apply();
                    sessionPrefs.edit().putString("theme","dark").apply();
                }else{
                    sessionPrefs.edit().putString("bg_color","#ffffff").apply();
                    sessionPrefs.edit().putString("theme","white").apply();
                }
                finish();
                intent = new Intent(this,rhome.class);
                startActivity(intent);

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Every pause marks the user OFFLINE; onResume, onRestart and onStart set it back to
        // ONLINE, so a short pause and resume writes both values.
        setOnlineStatus("OFFLINE", userId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        String mes;
        // Only the first entry of grantResults is checked. Code 55 opens the contacts screen when
        // granted and shows a toast otherwise. Code 1 shows a toast only when the first
        // permission, storage write, is denied. Any other code does nothing.
        switch (requestCode){
            case 55: if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(rhome.this,contacts.class));
                // permission was granted
                return;
            } else {
                mes = "Please Allow the permission to get contacts";
                // permission denied
            }

            break;

            case 1: if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_DENIED) {
                mes = "Please Allow the permission to use the app";
                // permission denied
            } else {
                return;
            }

            break;

            default:
                return;
        }

        Toast.makeText(this,mes,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        setOnlineStatus("ONLINE", userId);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        setOnlineStatus("ONLINE", userId);

    }


    @Override
    protected void onStart()
    {
        super.onStart();

        setOnlineStatus("ONLINE", userId);

        // pimgtutshown records that the profile-image tip was handled, and intro records that the
        // welcome was handled; both default to false on a fresh install or after sign-out clears
        // the preferences.
        final boolean profileTipShown = sessionPrefs.getBoolean("pimgtutshown", false);

        final boolean introShown = messagePrefs.getBoolean("intro", false);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(rhome.this);

        // The welcome takes priority: the profile tip is checked only on a start where intro is
        // already true, so at most one of the two paths runs per start.
        if (!introShown) {
            if (auth.getCurrentUser() != null) {
                builder.setMessage("Welcome " + auth.getCurrentUser().getDisplayName() + " to Texts" + " \nThanks for trying it out.\n" + "please search some friends from the search tab and then start messaging.\nENJOY");
                builder.setTitle("WELCOME");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        messagePrefs.edit().putBoolean("intro", true).apply();
                    }
                });

                // Reads friends/<uid>/id once; the dialog's OK button, not the showing of it, is
                // what sets intro to true, so closing it any other way brings it back on the next
                // start.
                database.getReference("friends").child(userId).child("id").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // The dialog is shown when the user has no friend list or an empty one. Any
                        // other result marks the intro as seen without showing it.
                        if (dataSnapshot.getValue() == null || dataSnapshot.getValue().equals("")) {
                            builder.create().show();
                        } else {
                            messagePrefs.edit().putBoolean("intro", true).apply();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            } else {
                // With no signed-in user this instance finishes and a new rhome is started, which
                // runs onCreate and onStart again.
                finish();
                startActivity(new Intent(rhome.this, rhome.class));
            }

        } else if (!profileTipShown) {
            builder.setMessage("Change your Profile image by going to 3-Dot menu at the" +
                    " top-right corner,then go to settings->profile and then click " +
                    "on the pencil button to change it.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sessionPrefs.edit().putBoolean("pimgtutshown", true).apply();

                }
            });


            // The tip is shown only when no profile image is stored yet
            FirebaseStorage.getInstance().getReference("pimg").child(userId).getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata metadata) {
                    sessionPrefs.edit().putBoolean("pimgtutshown", true).apply();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    builder.create().show();
                }
            });

        }


        // addValueEventListener reports the current value at once and then every change, so the
        // banner reflects requests/<uid> for as long as the activity is started.
        requestsListener = FirebaseDatabase.getInstance().getReference("requests").child(userId).addValueEventListener( new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Looked up on each change because it is not kept in a field; the null checks
                // leave the banner alone if the current layout has no view with this id.
                final TextView view = findViewById(R.id.newreqtv);
                if (dataSnapshot.getValue() != null) {
                    if (view != null) {
                        // The visibility check means text and click handler are set only on the
                        // change from hidden to shown, not on every later update while requests
                        // exist.
                        if (view.getVisibility() != View.VISIBLE) {
                            view.setVisibility(View.VISIBLE);
                            view.setText("New Friend Request");
                            view.setOnClickListener(v -> {

                                // Tapping the banner selects the third tab and hides the banner as
                                // INVISIBLE; it appears again only if a later requests update
                                // finds it not visible.
                                TabLayout.Tab tab = rhome.this.tabLayout.getTabAt(2);
                                if (tab != null) {
                                    tab.select();
                                    view.setText(null);
                                    view.setBackgroundColor(getResources()
                                            .getColor(R.color.defaultBackgroundColor));
                                    view.setVisibility(View.INVISIBLE);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) {
                        // With no pending requests the banner is cleared and set to GONE, so it
                        // takes up no room in the layout.
                        view.setText("");
                        view.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Removes the listener that onStart added, so each start adds exactly one listener and a
        // stopped activity gets no more banner updates.
        FirebaseDatabase.getInstance().getReference("requests").child(userId).removeEventListener(requestsListener);
    }
}
