/*
 * Tests the home activity rhome against the in-memory store. The first test follows one start:
 * ONLINE with a last-seen time, a welcome dialog, three tabs, OFFLINE on stop and ONLINE on
 * restart. It then checks a request banner that follows requests/<uid> only while the activity
 * lives, and a profile-picture tip on later starts. The second test runs the options menu: theme
 * switching restarts rhome with a matching light or dark theme, settings and the web screen open,
 * donate shows one toast, and sign-out clears status, preferences, local files and the user.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** Home screen tabs, online status, request banner, welcome and picture tips, and its menu. */
@RunWith(RobolectricTestRunner.class)
public class RhomeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private String me;

    @Before
    public void setUp() {
        TestSupport.reset();
        me = TestSupport.signIn("+15550100001");
        // A first name is stored for the signed-in user before any test starts home.
        TestSupport.put("users/" + me + "/fname", "Ann");
    }

    /**
     * Asserts that the latest dialog is showing and its message contains the text, then presses
     * the positive button and idles so what the button does has completed.
     */
    private void okLatestDialog(String text) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(text));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void startShowsTabsStatusBannerAndTips() throws IOException {
        ActivityController<rhome> c = Robolectric.buildActivity(rhome.class).setup();
        rhome home = c.get();
        TestSupport.idle();
        assertEquals("ONLINE", TestSupport.value("online/" + me + "/status"));
        // lastseen is stored as a string of milliseconds, so it is parsed before the check.
        assertTrue(Long.parseLong((String) TestSupport.value("online/" + me + "/lastseen")) > 0);
        // The welcome dialog appears on the first start; accepting it sets intro in the "messages"
        // preferences.
        okLatestDialog("Welcome");
        assertTrue(app.getSharedPreferences("messages", 0).getBoolean("intro", false));

        TabLayout tabs = home.findViewById(R.id.tab_layout);
        ViewPager pager = home.findViewById(R.id.pager);
        assertEquals(3, tabs.getTabCount());
        // The order 1, 2, 0 makes every selection a change from the current tab, so the pager
        // moves each time.
        for (int i : new int[]{1, 2, 0}) {
            tabs.getTabAt(i).select();
            assertEquals(i, pager.getCurrentItem());
        }

        // Stopping must mark the user OFFLINE, and restart and resume must mark them ONLINE again.
        c.pause().stop();
        TestSupport.idle();
        assertEquals("OFFLINE", TestSupport.value("online/" + me + "/status"));
        c.restart().resume();
        TestSupport.idle();
        assertEquals("ONLINE", TestSupport.value("online/" + me + "/status"));

        // The banner follows requests/<me>: hidden with no entry, shown once one exists, hidden
        // again when removed.
        TextView banner = home.findViewById(R.id.newreqtv);
        assertEquals(View.GONE, banner.getVisibility());
        TestSupport.put("requests/" + me + "/someone", "someone");
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("New Friend Request", banner.getText().toString());
        // Clicking the banner selects the requests tab at index 2 and moves the pager there.
        banner.performClick();
        TestSupport.idle();
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(2, pager.getCurrentItem());
        TestSupport.put("requests/" + me, null);
        assertEquals(View.GONE, banner.getVisibility());
        // After destroy, a new request must no longer change the banner.
        c.pause().stop().destroy();
        TestSupport.put("requests/" + me + "/someone", "someone");
        assertEquals(View.GONE, banner.getVisibility());

        // next start: the picture tip while pimg/<uid> is missing, none once it is stored
        Robolectric.buildActivity(rhome.class).setup();
        TestSupport.idle();
        okLatestDialog("Profile image");
        // Showing the tip sets pimgtutshown; resetting it to false leaves the file as the only
        // difference for the next start.
        assertTrue(app.getSharedPreferences("session", 0).getBoolean("pimgtutshown", false));
        app.getSharedPreferences("session", 0).edit().putBoolean("pimgtutshown", false).commit();
        // An empty file at storage/pimg/<uid> in the files directory serves as the stored picture.
        File pimg = new File(app.getFilesDir(), "storage/pimg/" + me);
        pimg.getParentFile().mkdirs();
        assertTrue(pimg.createNewFile());
        // Counting the dialogs shown so far lets the test prove this start adds none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(rhome.class).setup();
        TestSupport.idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The flag ends up true even when no tip was shown.
        assertTrue(app.getSharedPreferences("session", 0).getBoolean("pimgtutshown", false));
    }

    @Test
    public void menuSwitchesThemeOpensScreensDonatesAndSignsOut() throws IOException {
        // Marks the tips as seen so no dialog comes up during the menu checks.
        TestSupport.tipsSeen();
        rhome home = Robolectric.buildActivity(rhome.class).setup().get();
        TestSupport.idle();
        // From the default theme the first switch selects dark and the second white.
        for (String theme : new String[]{"dark", "white"}) {
            home.onOptionsItemSelected(new RoboMenuItem(R.id.theme_switch));
            assertEquals(theme, app.getSharedPreferences("session", 0).getString("theme", null));
            // Each switch stores the choice, finishes this instance and starts rhome again; the
            // next instance is built from that intent.
            assertTrue(home.isFinishing());
            Intent restart = shadowOf(home).getNextStartedActivity();
            assertEquals(rhome.class.getName(), restart.getComponent().getClassName());
            home = Robolectric.buildActivity(rhome.class, restart).setup().get();
            TypedValue light = new TypedValue();
            home.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
            // isLightTheme resolves to a nonzero value only under the white theme.
            assertEquals(theme.equals("white"), light.data != 0);
        }

        home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(com.zaltelor.simpletexts.texts.settings.settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.webtexts));
        assertEquals(textsweb.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        home.onOptionsItemSelected(new RoboMenuItem(R.id.donate));
        TestSupport.idle();
        // Donate shows exactly one toast, and its text is Loading Ad.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Loading Ad", ShadowToast.getTextOfLatestToast());

        // A key and a local file are put in place so sign-out can be seen removing them.
        app.getSharedPreferences("key", 0).edit().putString("key", "k").commit();
        File local = new File(app.getFilesDir(), "note.txt");
        assertTrue(local.createNewFile());
        home.onOptionsItemSelected(new RoboMenuItem(R.id.signoutmenu));
        TestSupport.idle();
        assertEquals("OFFLINE", TestSupport.value("online/" + me + "/status"));
        // All three preference files must be empty after sign-out.
        for (String prefs : new String[]{"key", "session", "messages"}) {
            assertTrue(prefs, app.getSharedPreferences(prefs, 0).getAll().isEmpty());
        }
        assertFalse(local.exists());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(splash_screen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
