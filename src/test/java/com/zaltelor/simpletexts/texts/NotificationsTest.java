/*
 * Drives the background messaging flow against the in-memory store. Three senders each post one
 * message to the signed-in user while that user is OFFLINE. rhome.schedule and the creation of
 * MyFirebaseMessagingService must then post one notification per sender, mark the messages
 * NOTIFIED and leave no push record for the user. Firing bob's inline Reply action must cancel his
 * notification, store the encrypted reply and a push record with bob's token, and clear the typing
 * mark. assertScheduled checks each trigger's service starts, job and alarm; the job's onStartJob
 * and a boot broadcast are the later triggers.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.RemoteInput;

import com.zaltelor.simpletexts.texts.experiments.job;
import com.zaltelor.simpletexts.texts.messaging.main;
import com.zaltelor.simpletexts.texts.messaging.service;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

/** The background service notifies of pending messages, the inline reply answers, and the schedule keeps it running. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Robolectric's media player needs media info for a data source before it can play it;
        // this registers the raw resource with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.definite),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void notifiesWhileAwayRepliesInlineAndReschedules() throws Exception {
        // Three senders; each one's notification is keyed by the hashCode of their uid.
        String[] phones = {"+15550300002", "+15550300003", "+15550300004"};
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = TestSupport.signIn(phones[i]);
        }
        String bob = ids[0], carol = ids[1], dave = ids[2];
        String me = TestSupport.signIn("+15550300001");
        // Pair keys for bob and carol, matching the "pk"+i passwords they encrypt with when
        // sending.
        app.getSharedPreferences("key", 0).edit().putString(bob, "pk0").putString(carol, "pk1").commit();
        // The recipient is marked OFFLINE before anything is sent.
        TestSupport.put("online/" + me + "/status", "OFFLINE");
        for (int i = 0; i < 3; i++) {
            // Each message is sent while signed in as its sender.
            TestSupport.signIn(phones[i]);
            // carol's private text and dave's image come after a mute of theirs has lapsed
            if (i > 0) TestSupport.put("nonotif/" + me + "/" + ids[i], System.currentTimeMillis() - 1);
            // The sender's user name appears in the notification title as user0, user1 or user2.
            TestSupport.put("users/" + ids[i] + "/uname", "user" + i);
            // Arguments differ by index: bob sends encrypted text; carol sends encrypted text with
            // the pvt flag; dave sends type 1, a message built from both uids, and "null" as the
            // sixth argument. All carry tokA.
            FirebaseChat.sendMessage(ids[i], me, i == 2 ? dave + "_" + me + "_1" : encryption.encrypt("pk" + i, "hello"),
                    "", i == 2 ? 1 : 0, i == 2 ? "null" : "", i == 1 ? "pvt" : "", "tokA");
            TestSupport.idle();
        }
        // Signs back in as the recipient so the service works for that user.
        TestSupport.signIn("+15550300001");

        // schedule must start the service once and set the job and the alarm.
        rhome.schedule(app);
        assertScheduled(1);
        // Creating the service runs its work; idle delivers the store reads before the
        // notifications are inspected.
        Robolectric.buildService(MyFirebaseMessagingService.class).create();
        TestSupport.idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StringBuilder shown = new StringBuilder();
        for (String id : ids) {
            Notification n = shadowOf(manager).getNotification(id.hashCode());
            // The custom content view is inflated into a throwaway parent only to read its message
            // text.
            TextView text = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notifmsg);
            shown.append(n.extras.getString(Notification.EXTRA_TITLE)).append('|').append(text.getText())
                    .append('|').append(n.actions == null ? 0 : n.actions.length).append(';');
        }
        // Expected for each sender are title, body with a trailing newline, and action count.
        // Bob's text decrypts to hello with one reply action. Carol's private message hides its
        // text and gets no action. Dave's image message shows a label and one action.
        assertEquals("Message from user0|hello\n|1;Message from user1|Private Message\n|0;Message from user2|\uD83D\uDDBC\uFE0FImage\n|1;", shown.toString());
        assertEquals(3, shadowOf(manager).size());
        Notification fromBob = shadowOf(manager).getNotification(bob.hashCode());
        Notification fromCarol = shadowOf(manager).getNotification(carol.hashCode());
        // getSavedIntent reads the intent behind the PendingIntent without sending it.
        Intent open = shadowOf(fromCarol.contentIntent).getSavedIntent();
        // Opening carol's private-message notification starts main with her uid, from set to notif
        // and type set to pchat.
        assertEquals(main.class.getName() + " " + carol + " notif pchat", open.getComponent().getClassName() + " "
                + open.getStringExtra("id") + " " + open.getStringExtra("from") + " " + open.getStringExtra("type"));
        assertNull(TestSupport.value("notification/" + me));
        // latest picks the newest key, here the one message bob sent.
        String time = latest("messages/" + bob + "/" + me);
        // The status is set on both copies of the message, the recipient's and the sender's.
        assertEquals("NOTIFIED", TestSupport.value("messages/" + me + "/" + bob + "/" + time + "/status"));
        assertEquals("NOTIFIED", TestSupport.value("messages/" + bob + "/" + me + "/" + time + "/status"));
        // Private messages are kept under pmessages and are marked the same way.
        assertEquals("NOTIFIED", TestSupport.value("pmessages/" + me + "/" + carol + "/" + latest("pmessages/" + carol + "/" + me) + "/status"));

        Notification.Action reply = fromBob.actions[0];
        assertEquals("Reply", reply.title);
        Intent answer = new Intent();
        Bundle typed = new Bundle();
        // The result uses the same "Reply" key as the RemoteInput built below.
        typed.putCharSequence("Reply", "thanks");
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("Reply").build()}, answer, typed);
        // bob gets a token and is OFFLINE, and the typing mark for bob is set to 1, so the reply's
        // effect on each can be checked.
        TestSupport.put("tokenid/" + bob, "tokB");
        TestSupport.put("online/" + bob + "/status", "OFFLINE");
        TestSupport.put("typing/" + me + "/" + bob, 1);
        // Sending the action's PendingIntent with the filled intent hands the typed text over as a
        // remote input result.
        reply.actionIntent.send(app, 0, answer);
        TestSupport.idle();
        assertNull(shadowOf(manager).getNotification(bob.hashCode()));
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
        String back = "messages/" + bob + "/" + me + "/" + latest("messages/" + bob + "/" + me) + "/";
        // The reply sits in bob's thread, from me, encrypted with pk0, and its encrypted field is
        // the empty string.
        assertEquals(me + " " + encryption.encrypt("pk0", "thanks") + " ",
                TestSupport.value(back + "from") + " " + TestSupport.value(back + "message") + " " + TestSupport.value(back + "encrypted"));
        // the push record carries bob's token, and it is my typing mark that the reply clears
        assertEquals("tokB 0", TestSupport.value("notification/" + bob + "/" + me + "/tokenid") + " " + TestSupport.value("typing/" + me + "/" + bob));

        // The user comes back ONLINE and a push time for bob's message is written; two
        // notifications remain.
        TestSupport.put("online/" + me + "/status", "ONLINE");
        TestSupport.put("online/" + me + "/lastseen", "" + System.currentTimeMillis());
        TestSupport.put("notification/" + me + "/" + bob + "/time", time);
        assertEquals(2, shadowOf(manager).size());

        // onStartJob is called directly with null parameters; the job must start the service twice
        // and leave the job and alarm set.
        Robolectric.buildService(job.class).create().get().onStartJob(null);
        assertScheduled(2);
        // A boot broadcast must start the service once more and set the schedule again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        assertScheduled(1);
    }

    /** The message service was started so many times, and the job and the alarm are set, each once. */
    private void assertScheduled(int times) {
        int started = 0;
        // getNextStartedService removes each intent it returns, so this loop drains the queue and
        // each call counts only starts since the previous one; other services are not counted.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started += next.getComponent().getClassName().equals(MyFirebaseMessagingService.class.getName()) ? 1 : 0;
        }
        assertEquals(times, started);
        // Job id 0 must be pending for the job class, with a 50000 ms minimum latency and a 60000
        // ms deadline.
        JobInfo pending = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(0);
        assertEquals(job.class.getName() + " 50000 60000", pending.getService().getClassName() + " "
                + pending.getMinLatencyMillis() + " " + pending.getMaxExecutionDelayMillis());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Exactly one alarm, so scheduling again must not add a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // It must fire more than 240 seconds from now and target the service class.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 240_000);
        assertEquals(service.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** The newest message key under the path. */
    private static String latest(String path) {
        // Keys compare as strings and the greatest wins, so any non-empty key beats the empty
        // start; for time stamps with the same number of digits this is also the numeric order. A
        // missing path makes keySet throw a NullPointerException.
        String last = "";
        for (Object key : ((Map<?, ?>) TestSupport.value(path)).keySet()) {
            last = ("" + key).compareTo(last) > 0 ? "" + key : last;
        }
        return last;
    }
}
