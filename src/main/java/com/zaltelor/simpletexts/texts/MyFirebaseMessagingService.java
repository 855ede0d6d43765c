/*
 * Runs the checking side of messaging. On creation it posts a quiet Checking Messages notification
 * and watches notification/<user id> with a UserNotificationListener; for a signed-in user it also
 * stores the device token under tokenid. Each pending entry starts a chain of lookup, profile,
 * online-status, message-status and notified listeners. These reach back here for database,
 * notificationManager, keyPrefs and checkChannelId, all of which are set in onCreate. A chain that
 * gets through ends in sendMessageNotification, which builds one notification per sender with a
 * custom layout, avatar, reply action and sound. Many steps cancel the check notification when
 * they stop.
 */
package com.zaltelor.simpletexts.texts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaltelor.simpletexts.texts.messaging.main;
import com.zaltelor.simpletexts.texts.messaging.nreceiver;

import java.io.File;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private SharedPreferences sessionPrefs;
    /**
     * UserProfileListener sets this to the cached image named after the sender id.
     * sendMessageNotification takes the image of the sender it notifies instead, since chains for
     * several senders run side by side.
     */
    File avatarFile;
    /**
     * Set in onCreate together with notificationManager. Every listener in the chain reaches both
     * through mainService, so no listener may run before onCreate has finished.
     */
    FirebaseDatabase database;
    NotificationManagerCompat notificationManager;
    /**
     * Channel id of the low-priority check notification. Its hashCode is also that notification's
     * id, so the post in onCreate and every cancel in the listeners must use this same string.
     */
    String checkChannelId = "Mcheck";
    /**
     * Holds one key per sender id. OnlineStatusListener reads it to decrypt incoming texts; it is
     * set in onCreate.
     */
    SharedPreferences keyPrefs;
    /**
     * Doubles the sample size while both half-height and half-width divided by it are still at
     * least 100. For example, an 800 by 600 image gives halves of 400 and 300. The size goes to 2
     * (200 and 150), then to 4 (100 and 75), and 75 stops the loop. So 4 is returned and the image
     * decodes at 200 by 150. An image at most 100 on both sides returns 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > 100|| width > 100) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= 100
                    && (halfWidth / inSampleSize) >= 100) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Callers pass the other party's id as senderId and the local user's id as recipientId. So the tap
     * target, the reply extras and the notification id all refer to the person who wrote. The
     * channel id is the sender's display name, which gives one channel per name.
     */
    final void sendMessageNotification ( String username, final String message, final String senderId, final String time, final String recipientId) {
        String channelId = username;
        // Used both as the builder sound and as the channel sound below, and names the same raw
        // resource the MediaPlayer plays.
        Uri bubbleUri = Uri.parse("android.resource://"+getPackageName()+"/raw/definite");
        Log.d("texts", "sendmessageNotification: "+bubbleUri);
        final RemoteViews expandedView = new RemoteViews(
                getApplicationContext().getPackageName(),
                R.layout.notification_message);


            // A missing or empty avatar file falls back to the default image. A file that fails to
            // decode leaves the image view unset. The file is the writer's (senderId) own.
            final File avatarFile = new File(getApplicationContext().getCacheDir() + "/" + senderId + ".jpg");
            if (avatarFile != null && avatarFile.exists() && avatarFile.length() > 0) {

                String path = avatarFile.getAbsolutePath();

                Bitmap bitmap = decodeScaledBitmap(path);
                if (bitmap != null) {
                    expandedView.setImageViewBitmap(R.id.imageView4, bitmap);
                }
            } else {
                expandedView.setImageViewResource(R.id.imageView4, R.drawable.pimg);
            }


        // The sound starts only after the database read below returns; the player is released
        // when it ends, or when the read is cancelled.
        final MediaPlayer mp = MediaPlayer.create(MyFirebaseMessagingService.this,R.raw.definite);
        mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        mp.setLooping(false);
        mp.setOnCompletionListener(MediaPlayer::release);
        // The snapshot is never looked at. This one-time read only gates posting, so if the read
        // is cancelled, no notification is posted for this message.
        database.getReference("messages").child(senderId).child(recipientId).child(time).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                Intent chatIntent = new Intent(getApplicationContext(), main.class);
                chatIntent.putExtra("id", senderId);
                chatIntent.putExtra("from","notif");
                // This test is case-sensitive and looks only at the start of the text, unlike the
                // lower-case contains test in OnlineStatusListener that picks the pmessages path.
                // So only a text beginning exactly with Private Message gets type pchat here and
                // loses the reply action further down.
                if(message.startsWith("Private Message")){
                    chatIntent.putExtra("type","pchat");
                }
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The request code is the sender's, so each sender's notification keeps its own
                // content and reply intents under FLAG_UPDATE_CURRENT.
                PendingIntent chatPendingIntent = PendingIntent.getActivity(getApplicationContext(),senderId.hashCode(),chatIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                // The reply broadcast carries action REPLY, with from set to the writer and to set
                // to the local user, so a reply can be addressed back to the writer.
                Intent replyIntent = new Intent(getApplicationContext(), nreceiver.class).setAction("REPLY").putExtra("from",senderId).putExtra("to",recipientId);
                PendingIntent replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),senderId.hashCode(),replyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                // The typed reply is returned under the result key Reply.
                RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("Reply");
                remoteInputBuilder.setLabel("Reply");
                RemoteInput remoteInput = remoteInputBuilder.build();


                androidx.core.app.NotificationCompat.Action.Builder replyActionBuilder = new androidx.core.app.NotificationCompat.Action.Builder(R.drawable.ic_launcher_web, "Reply",
                        replyPendingIntent);
                replyActionBuilder.addRemoteInput(remoteInput);
                androidx.core.app.NotificationCompat.Action replyAction = replyActionBuilder.build();
                androidx.core.app.NotificationCompat.Builder notification = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), channelId);
                notification.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
                notification.setContentTitle("Message from " + username);
                notification.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);
                notification.setCustomBigContentView(expandedView);
                notification.setCustomContentView(expandedView);
                notification.setLights(Color.WHITE,1000,1000);
                notification.setColor(Color.argb(1,2,77,189));
                notification.setSmallIcon(R.drawable.ic_launcher_web);
                notification.setAutoCancel(true);
                // Each sender's notifications share one id. So a message arriving while that
                // sender's notification is still shown replaces it without the notification's own
                // sound or vibration; the MediaPlayer below still plays.
                notification.setOnlyAlertOnce(true);
                notification.setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PRIVATE);
                notification.setSound(bubbleUri);
                notification.setContentIntent(chatPendingIntent);
                if(!message.startsWith("Private Message")) {
                    notification.addAction(replyAction);
                }
                notification.setSound(bubbleUri);
                // Since android Oreo notification channel is needed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // This local framework manager hides the NotificationManagerCompat field of
                    // the same name inside this block.
                    NotificationManager notificationManager = getSystemService(NotificationManager.class);
                    AudioAttributes att = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    // Creating a channel whose id already exists keeps its earlier sound and
                    // importance. So the settings below only take hold the first time a given
                    // sender name is seen.
                    NotificationChannel channel = new NotificationChannel(channelId,
                            channelId,
                            NotificationManager.IMPORTANCE_HIGH);

                    channel.setSound(bubbleUri, att);
                    channel.enableLights(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                    channel.enableVibration(true);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        channel.setAllowBubbles(true);
                    }

                    if (notificationManager != null) {
                        // Any channel with the id texts is deleted before this sender's channel is
                        // registered.
                        if (notificationManager.getNotificationChannel("texts") != null) {
                            notificationManager.deleteNotificationChannel("texts");
                        }
                        notificationManager.createNotificationChannel(channel);

                    }

                }

                // These must run before notify below, because the RemoteViews is sent as it stands
                // when the notification is posted.
                expandedView.setTextViewText(R.id.notifmsg,message);
                expandedView.setTextViewText(R.id.notiftitle,username);


                    // The id is senderId.hashCode(), so every message from the same person gets
                    // the same id.
                    NotificationManagerCompat.from(getApplicationContext()).notify(senderId.hashCode(), notification.build());

                // Plays on every posted notification, in addition to the channel sound; the
                // completion listener set above releases the player.
                mp.start();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mp.release();
            }
        });
    }
    /**
     * Decodes in two passes. The first only reads the bounds into options, and the second decodes with
     * the sample size taken from them.
     */
    public static Bitmap decodeScaledBitmap(final String imagePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath + "", options);

        options.inSampleSize = calculateInSampleSize(options);
        options.inJustDecodeBounds = false;

        // Returns null for a file that cannot be decoded, which sendMessageNotification checks
        // before setting the image.
        return BitmapFactory.decodeFile(imagePath, options);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Nothing in the payload is read here. The checking work starts from onCreate, which runs
        // when the system creates the service.
        super.onMessageReceived(remoteMessage);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("texts", "notified");
        androidx.core.app.NotificationCompat.Builder notification = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(),checkChannelId);
        notification.setSmallIcon(R.drawable.ic_launcher_web);
        notification.setContentTitle("Checking Messages");
        notification.setSound(null);
        notification.setPriority(androidx.core.app.NotificationCompat.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(checkChannelId,
                    "Checking Messages",
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        // Set before the database listener is attached below, since every listener in the chain
        // cancels the check notification through this field.
        notificationManager = NotificationManagerCompat.from(this);
            keyPrefs = getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        this.sessionPrefs = getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        database = FirebaseDatabase.getInstance();
        final String id;
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                MainActivity.enableUserNodes(FirebaseAuth.getInstance().getCurrentUser(), getApplicationContext());
                try {
                    // setPersistenceEnabled throws once the database instance has already been
                    // used in this process, for example when the service is created again. The
                    // exception is only logged, and the earlier setting stays.
                    FirebaseDatabase.getInstance().setPersistenceEnabled(true);
                    FirebaseDatabase.getInstance().getReference("notification").keepSynced(true);
                } catch (Exception e) {
                    Log.e("texts", "onCreate: "+e.getLocalizedMessage() );

                }

                // The uid names the notification node watched below and becomes the recipientId of
                // every message found there.
                id = "" + FirebaseAuth.getInstance().getCurrentUser().getUid();

            } else {
                try {
                    FirebaseDatabase.getInstance().setPersistenceEnabled(false);
                } catch (Exception e) {
                    Log.e("texts", "onCreate: "+e.getLocalizedMessage() );
            }
                // Without a signed-in user, the stored session uid is used. Its default text null
                // means there is no user, and then neither the check notification nor any listener
                // is started.
                id = sessionPrefs.getString("uid", "null");
            }
            try {
                Log.d("texts", "onCreate: building ");

                // The check notification is posted before the listener is attached, so any step of
                // the chain can cancel it by the shared id.
                if (!id.equals("null")) {
                    notificationManager.notify(checkChannelId.hashCode(),notification.build());
                    // A lasting listener. It fires now with the current contents and again on
                    // every later change while the service runs, starting a chain for each entry
                    // it finds.
                    FirebaseDatabase.getInstance().getReference("notification").child(id).addValueEventListener(new UserNotificationListener(this));
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(instanceIdResult -> {
                        if (instanceIdResult.isSuccessful()) {
                            try {
                                // The token is written only if a user is still signed in when the
                                // task completes, so a session-only uid gets no tokenid entry from
                                // here.
                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                                if(instanceIdResult.getResult() != null) {
                                    String deviceToken = instanceIdResult.getResult().getToken();
                                    FirebaseDatabase.getInstance().getReference("tokenid").child(id + "")
                                            .setValue(deviceToken);
                                }
                            }} catch (Exception e) {
                                Log.d("texts", "onCreate: "+ e.getLocalizedMessage());
                            }
                        }});
                }

            } catch (Exception e ) {
                // If posting or attaching throws, the check notification is removed so it is not
                // left showing.
                notificationManager.cancel(checkChannelId.hashCode());
            }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
