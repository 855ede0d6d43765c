/*
 * Tests the chat list on page 0 of rhome with Robolectric, using TestSupport to write and read the
 * in-memory database and to run pending work. A single long scenario seeds three accounts, pair
 * keys, messages and avatar files. It then checks in turn each row's text, status updates,
 * colours, the avatar cache, mute and unmute, new-message markers, the intents that open chats,
 * deletion and pull to refresh. Last, it shows that the list follows again after a restart and
 * reacts to nothing once rhome is destroyed. Helpers lay out the RecyclerView and find rows by
 * name.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zaltelor.simpletexts.texts.home.HomeFragment;
import com.zaltelor.simpletexts.texts.messaging.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The chat list (page 0 of rhome) with its rows, long-press menu and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    private rhome home;
    private ActivityController<rhome> controller;

    @Before
    public void setUp() throws Exception {
        // The database and session are reset first so each test starts from nothing.
        TestSupport.reset();
        // HomeFragment keeps list and ids in static fields, which outlive a single test in the
        // same JVM, so they are emptied through reflection.
        for (String name : new String[]{"list", "ids"}) {
            Field field = HomeFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
    }

    @Test
    public void listsPartnersMutesDeletesAndRefreshes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String bob = TestSupport.signIn("+15550100002");
        String carol = TestSupport.signIn("+15550100003");
        // The account signed in last is the current user; the earlier calls only create bob's and
        // carol's accounts.
        String me = TestSupport.signIn("+15550100001");
        TestSupport.put("users/" + bob + "/uname", "bob");
        TestSupport.put("users/" + carol + "/uname", "carol");
        // a list whose first friend has deleted the account starts with ";"
        TestSupport.put("friends/" + me + "/id", ";" + bob + ";" + carol + ";");
        // Pair keys under each partner's id let the list decrypt bob's messages.
        app.getSharedPreferences("key", 0).edit().putString(bob, "pairkey1").putString(carol, "pairkey2").commit();
        TestSupport.tipsSeen();
        long now = System.currentTimeMillis();
        write(bob, me, now - 10_900_000, encryption.encrypt("pairkey1", "older"), 0);
        // The later of bob's two messages sets the row: 10_800_000 ms is 3 hours, hence "hello"
        // and "3 Hours Ago".
        write(bob, me, now - 10_800_000, encryption.encrypt("pairkey1", "hello"), 0);
        // Message type 1 is an image, so carol's row shows the image label instead of the file
        // name. 172_800_000 ms gives "2 Days Ago".
        write(me, carol, now - 172_800_000, carol + "_" + me + "_1_x", 1);
        TestSupport.put("notification/" + carol + "/" + me + "/time", "" + (now - 172_800_000));
        // The 5-byte avatar in files storage must replace the 3-byte cached picture, which the
        // length check of 5 below proves.
        File avatar = new File(app.getFilesDir(), "storage/pimg/" + bob);
        avatar.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), bob + ".jpg"))) {
            out.write(new byte[]{9, 9, 9}); // bob's older picture
        }

        controller = Robolectric.buildActivity(rhome.class).setup();
        home = controller.get();
        TestSupport.idle();
        assertEquals("bob|hello|3 Hours Ago;carol|\uD83D\uDDBC\uFE0FImage|2 Days Ago;", rows());
        // Loading the list turns bob's incoming message from SENT to RECEIVED in both copies,
        // while the message sent to carol stays SENT.
        assertEquals("RECEIVED", TestSupport.value("messages/" + me + "/" + bob + "/" + (now - 10_800_000) + "/status"));
        assertEquals("RECEIVED", TestSupport.value("messages/" + bob + "/" + me + "/" + (now - 10_800_000) + "/status"));
        assertEquals("SENT", TestSupport.value("messages/" + carol + "/" + me + "/" + (now - 172_800_000) + "/status"));
        assertEquals(app.getColor(R.color.unseencolor), ((TextView) row("bob").findViewById(R.id.msgtv)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.seencolor), ((TextView) row("carol").findViewById(R.id.msgtv)).getCurrentTextColor());
        assertEquals(5, new File(app.getCacheDir(), bob + ".jpg").length());
        row("bob").findViewById(R.id.profile_image).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.im_viewer).getVisibility());
        click(R.id.im_viewer);

        // Mutes for 2 units with spinner index 1; the 120_000 ms offset below shows that means 2
        // minutes.
        menu("bob", R.id.home_action_no_notif);
        ((EditText) home.findViewById(R.id.no_notif_time)).setText("2");
        ((Spinner) home.findViewById(R.id.no_notif_spinner)).setSelection(1);
        long before = System.currentTimeMillis();
        click(R.id.no_notif_button);
        SharedPreferences notif = app.getSharedPreferences("notif", 0);
        // The stored end time minus 2 minutes must fall between the click and now; the same value
        // is written to nonotif/me/bob.
        long until = notif.getLong(bob, 0) - 120_000;
        assertTrue(until >= before && until <= System.currentTimeMillis());
        assertEquals(until + 120_000, TestSupport.value("nonotif/" + me + "/" + bob));
        assertEquals(View.VISIBLE, row("bob").findViewById(R.id.mimv).getVisibility());
        menu("bob", R.id.home_action_no_notif);
        click(R.id.notif_unmute);
        // Unmuting clears both the preference and the database entry and hides the mute icon.
        assertEquals(0, notif.getLong(bob, 0));
        assertNull(TestSupport.value("nonotif/" + me + "/" + bob));
        assertEquals(View.GONE, row("bob").findViewById(R.id.mimv).getVisibility());

        // carol writes last, so the two rows change views; each new-message marker follows its own chat
        write(carol, me, now - 1000, carol + "_" + me + "_2_x", 1);
        TestSupport.put("pmessages/" + me + "/" + carol + "/1", "p");
        assertEquals(View.GONE, row("bob").findViewById(R.id.npm).getVisibility());
        assertEquals(View.VISIBLE, row("carol").findViewById(R.id.npm).getVisibility());

        // The private-chat menu item opens main with type "pchat" and from "home"; a plain click
        // below opens it without a type.
        menu("bob", R.id.home_action_pchat);
        Intent pchat = shadowOf(home).getNextStartedActivity();
        assertEquals(main.class.getName() + " " + bob + " home pchat", pchat.getComponent().getClassName() + " "
                + pchat.getStringExtra("id") + " " + pchat.getStringExtra("from") + " " + pchat.getStringExtra("type"));
        row("bob").performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(main.class.getName() + " " + bob + " home", open.getComponent().getClassName() + " "
                + open.getStringExtra("id") + " " + open.getStringExtra("from"));

        // Confirming the delete removes both copies of the conversation and carol's notification
        // node, and the row disappears.
        menu("carol", R.id.home_action_delt);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(TestSupport.value("messages/" + me + "/" + carol));
        assertNull(TestSupport.value("messages/" + carol + "/" + me));
        assertNull(TestSupport.value("notification/" + carol));
        assertEquals("bob|hello|3 Hours Ago;", rows());

        TestSupport.put("users/" + bob + "/uname", "bobby");
        // The refresh listener is private, so reflection takes it from SwipeRefreshLayout to
        // trigger a refresh without a gesture; the renamed user shows only after it.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(home.findViewById(R.id.swrl))).onRefresh();
        TestSupport.idle();
        assertEquals("bobby|hello|3 Hours Ago;", rows());

        // back from the chat screen the list follows again; once home is gone nothing it watched reacts
        controller.pause().stop().restart().resume();
        // 3_600_000 ms is one hour, hence "1 Hour Ago" once the restarted screen picks up the new
        // message.
        write(bob, me, now - 3_600_000, encryption.encrypt("pairkey1", "back"), 0);
        assertEquals("bobby|back|1 Hour Ago;", rows());
        View marker = row("bobby").findViewById(R.id.npm);
        controller.pause().stop().destroy();
        write(bob, me, now - 1000, encryption.encrypt("pairkey1", "later"), 0);
        write("uiddan", me, now, "hi", 0);
        TestSupport.put("friends/" + me + "/id", bob + ";uiddan;");
        TestSupport.put("pmessages/" + me + "/" + bob + "/1", "p");
        Map<String, Object> away = new HashMap<>();
        away.put("status", "AWAY");
        away.put("lastseen", "1");
        TestSupport.put("online/" + bob, away);
        // After destroy, new messages stay SENT and the online status is left alone, so no
        // listener of rhome survived.
        assertEquals("SENT", TestSupport.value("messages/" + me + "/" + bob + "/" + (now - 1000) + "/status"));
        assertEquals("SENT", TestSupport.value("messages/" + me + "/uiddan/" + now + "/status"));
        assertEquals("AWAY", TestSupport.value("online/" + bob + "/status"));
        assertEquals(View.GONE, marker.getVisibility());
    }

    @Test
    public void nobodySignedInClosesHome() {
        TestSupport.tipsSeen();
        // With no user signed in, rhome finishes during setup.
        assertTrue(Robolectric.buildActivity(rhome.class).setup().get().isFinishing());
    }

    /** Both copies of one message, as FirebaseChat.sendMessage writes them. */
    private static void write(String from, String to, long time, String message, int tv) {
        Map<String, Object> room = new HashMap<>();
        room.put("from", from);
        room.put("to", to);
        room.put("status", "SENT");
        room.put("message", message);
        room.put("tv", tv);
        room.put("encrypted", "");
        TestSupport.put("messages/" + from + "/" + to + "/" + time, room);
        TestSupport.put("messages/" + to + "/" + from + "/" + time, room);
    }

    private String rows() {
        RecyclerView list = home.findViewById(R.id.msgrv);
        // Measuring and laying out at a fixed 480 by 2000 makes the RecyclerView bind its rows,
        // which does not happen on its own under Robolectric.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            for (int id : new int[]{R.id.nametv, R.id.msgtv, R.id.timetv}) {
                // Builds "name|message|time;" for each adapter position in order.
                out.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.timetv ? ";" : "|");
            }
        }
        return out.toString();
    }

    private View row(String name) {
        // rows() runs first so the children are laid out; the search covers only attached child
        // views and fails the test if no name matches.
        rows();
        RecyclerView list = home.findViewById(R.id.msgrv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.nametv)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void menu(String name, int action) {
        // A long press opens the row's menu, then the action view is clicked.
        row(name).performLongClick();
        click(action);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        // Pending work runs after each click so assertions see its results.
        TestSupport.idle();
    }
}
