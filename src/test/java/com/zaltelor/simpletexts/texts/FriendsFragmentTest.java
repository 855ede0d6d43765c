/*
 * Tests the friends tab of the home activity against data seeded through TestSupport. Each test
 * resets shared state and signs in, then friendsTab builds rhome, selects tab index 1 and idles.
 * One test seeds two user records, a friend list and per-friend preference entries, then checks
 * each row's name and the two activities a row can start. The other test seeds nothing and checks
 * that the placeholder shows and the list hides.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zaltelor.simpletexts.texts.messaging.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** The friends tab lists each friend by name; a row opens the chat or the profile; no friends shows the placeholder. */
@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {
    /**
     * Uid returned by signIn; the friend list for this user is stored under friends/<me>/id.
     */
    private String me;
    /**
     * Kept as a field so the first test can take the activity through destroy before it changes
     * data.
     */
    private ActivityController<rhome> controller;

    @Before
    public void setUp() {
        // reset comes first so no data or sign-in carries over between tests; tipsSeen runs before
        // any home activity is built, and RhomeTest shows a welcome dialog on a start without it.
        TestSupport.reset();
        TestSupport.tipsSeen();
        me = TestSupport.signIn("+15550200001");
    }

    private rhome friendsTab() {
        controller = Robolectric.buildActivity(rhome.class).setup();
        rhome home = controller.get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(1).select();
        TestSupport.idle();
        return home;
    }

    @Test
    public void twoFriendsListedEachOpensChatAndProfile() {
        // Each entry is {uid, first name, last name}, in the same order as the adapter positions
        // checked below.
        String[][] friends = {{"f1", "Bob", "Stone"}, {"f2", "Cy", "Ray"}};
        for (String[] f : friends) {
            Map<String, Object> user = new HashMap<>();
            user.put("fname", f[1]);
            user.put("lname", f[2]);
            TestSupport.put("users/" + f[0], user);
        }
        // Friend ids are semicolon-terminated, so "f1;f2;" yields two rows, f1 at position 0 and
        // f2 at position 1.
        TestSupport.put("friends/" + me + "/id", "f1;f2;");
        // Per-friend entries in the "key" preferences, keyed by friend uid, as KeyExchangeTest
        // shows a key exchange leaving them.
        RuntimeEnvironment.getApplication().getSharedPreferences("key", 0).edit().putString("f1", "1").putString("f2", "2").commit();
        rhome home = friendsTab();
        RecyclerView list = home.findViewById(R.id.friendslist);
        assertEquals(View.GONE, home.findViewById(R.id.norequests2).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) {
            // findViewHolderForAdapterPosition gives a holder only for a bound row, so both
            // positions must be laid out.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            String[] f = friends[i];
            assertEquals(f[1] + " " + f[2], ((TextView) row.findViewById(R.id.friendsnametv)).getText().toString());
            // The message button starts main with the friend's uid as "id"; getNextStartedActivity
            // consumes that intent, so the next call sees only the profile start.
            row.findViewById(R.id.sendmessage).performClick();
            Intent chat = shadowOf(home).getNextStartedActivity();
            assertEquals(main.class.getName(), chat.getComponent().getClassName());
            assertEquals(f[0], chat.getStringExtra("id"));
            // A click on the row itself, not on its button, opens view_profile for the same uid.
            row.performClick();
            Intent profile = shadowOf(home).getNextStartedActivity();
            assertEquals(view_profile.class.getName(), profile.getComponent().getClassName());
            assertEquals(f[0], profile.getStringExtra("id"));
        }
        // The tab must be closed before the friend list under friends/<me> is cleared.
        controller.pause().stop().destroy();
        TestSupport.put("friends/" + me, null); // reaches no closed tab
    }

    @Test
    public void noFriendsShowsPlaceholder() {
        // Nothing was seeded after reset, so friends/<me>/id is absent and the empty state is
        // expected.
        rhome home = friendsTab();
        assertEquals(View.VISIBLE, home.findViewById(R.id.norequests2).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.friendslist).getVisibility());
    }
}
