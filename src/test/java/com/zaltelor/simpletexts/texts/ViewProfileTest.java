/*
 * Opens view_profile for another user and checks what it shows and what its menu actions remove.
 * Setup signs in "me", writes two users, bob and cy, who each list "me" as a friend, and seeds
 * key, messages and typing nodes in both directions for each pair. Friend lists are strings of
 * ids, each ended by ";". One test varies bob's privacy flag and then opens his cached picture.
 * The other unfriends bob, blocks cy, and checks that both sides' data is gone.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Another user's profile by their privacy flags, the cached picture, unfriend and block. */
@RunWith(RobolectricTestRunner.class)
public class ViewProfileTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Uid of the signed-in user, set again by each setUp.
     */
    private String me;

    @Before
    public void setUp() {
        TestSupport.reset();
        me = TestSupport.signIn("+15550500001");
        for (String f : new String[]{"bob", "cy"}) {
            Map<String, Object> user = new HashMap<>();
            user.put("fname", f.toUpperCase());
            user.put("lname", "Lee");
            user.put("gndr", "Male");
            user.put("email", f + "@x.com");
            user.put("number", "+1555" + f);
            user.put("uname", f);
            TestSupport.put("users/uid" + f, user);
            TestSupport.put("friends/uid" + f + "/id", me + ";");
            // Each pattern is filled in both ways round, for example "key/<me>/uidbob/p" and
            // "key/uidbob/<me>/p", so the removal checks can look at both directions.
            for (String path : new String[]{"key/%s/%s/p", "messages/%s/%s/1/text", "typing/%s/%s"}) {
                TestSupport.put(String.format(path, me, "uid" + f), "x");
                TestSupport.put(String.format(path, "uid" + f, me), "x");
            }
        }
        TestSupport.put("friends/" + me + "/id", "uidbob;uidcy;");
    }

    /**
     * The profile to show is passed in the "id" extra. Idling lets the database reads fill the
     * fields before the test looks at them.
     */
    private view_profile open(String uid) {
        view_profile p = Robolectric.buildActivity(view_profile.class, new Intent(app, view_profile.class).putExtra("id", uid)).setup().get();
        TestSupport.idle();
        return p;
    }

    private String text(view_profile p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    @Test
    public void fieldsFollowPrivacyFlagsAndPictureOpens() throws Exception {
        // A picture already in the cache under "<uid>.jpg" lets the profile show it without a
        // download.
        File cached = new File(app.getCacheDir(), "uidbob.jpg");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        String hiddenMail = app.getString(R.string.email_hidden), hiddenNumber = app.getString(R.string.number_hidden);
        // Each row holds a privacy value, the expected e-mail text and the expected number text.
        // The first flag character hides the e-mail and the second hides the number, so "10" shows
        // R.string.email_hidden and the real number. A missing flag (null) acts like "00".
        String[][] cases = {{null, "bob@x.com", "+1555bob"}, {"00", "bob@x.com", "+1555bob"}, {"01", "bob@x.com", hiddenNumber}, {"10", hiddenMail, "+1555bob"}};
        view_profile p = null;
        for (String[] c : cases) {
            TestSupport.put("privacy/uidbob", c[0]);
            p = open("uidbob");
            // The action bar title is the uname, not the full name.
            assertEquals("bob", p.getSupportActionBar().getTitle().toString());
            assertEquals("BOB Lee", text(p, R.id.vp_fname));
            assertEquals("Male", text(p, R.id.vp_gndr));
            assertEquals(c[1], text(p, R.id.vp_email));
            assertEquals(c[2], text(p, R.id.vp_phno));
        }

        ImageView picture = p.findViewById(R.id.vp_imv);
        // Polls at most 40 times, moving the clock 250 ms each time, so the picture has up to 10
        // seconds of looper time to load.
        for (int i = 0; i < 40 && picture.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            TestSupport.idle();
        }
        // The 300-pixel file is expected to be shown 250 wide.
        assertEquals(250, picture.getDrawable().getIntrinsicWidth());
        picture.performClick();
        Intent viewer = shadowOf(p).getNextStartedActivity();
        assertEquals(image_viewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(cached.getPath(), viewer.getStringExtra("name"));
    }

    @Test
    public void unfriendAndBlockRemoveBothSides() {
        // Each row gives the friend, the menu item and what is left of my list afterwards.
        // Unfriending bob leaves "uidcy;", and blocking cy then leaves "".
        String[][] actions = {{"bob", "" + R.id.profile_menu_delt, "uidcy;"}, {"cy", "" + R.id.profile_menu_block, ""}};
        for (String[] a : actions) {
            String other = "uid" + a[0];
            view_profile p = open(other);
            p.onOptionsItemSelected(new RoboMenuItem(Integer.parseInt(a[1])));
            TestSupport.idle();
            assertEquals(a[2], TestSupport.value("friends/" + me + "/id"));
            // The other user's list held only me, so it becomes empty.
            assertEquals("", TestSupport.value("friends/" + other + "/id"));
            for (String node : new String[]{"key", "messages", "typing"}) {
                assertNull(TestSupport.value(node + "/" + me + "/" + other));
                assertNull(TestSupport.value(node + "/" + other + "/" + me));
            }
            assertTrue(p.isFinishing());
            assertEquals(rhome.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        }
        // After unfriending, bob's profile hides the view with the unfriend id. Only the block
        // action writes a block entry.
        assertEquals(View.GONE, open("uidbob").findViewById(R.id.profile_menu_delt).getVisibility());
        assertNull(TestSupport.value("block/" + me + "/uidbob"));
        assertEquals("", TestSupport.value("block/" + me + "/uidcy"));
    }
}
