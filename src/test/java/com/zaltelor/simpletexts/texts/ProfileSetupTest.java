/*
 * Exercises the setprofile activity. start writes a ChatRecord for the uid, builds the activity
 * and idles so stored fields fill the form; save types into one field, presses save and returns
 * the latest toast. Tests cover an empty form and sign-out, a Google sign-in with a taken and then
 * a free user name, a long verified number, and a stored profile that sets up keys with friends
 * and moves on to home. A last test starts with nobody signed in. nextActivity advances the main
 * looper 1.5 seconds before reading the started activity, so delayed starts have run.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.zaltelor.simpletexts.texts.model.ChatRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

/** Profile setup on setprofile: required fields, a unique user name, keys with friends, then home; sign out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSetupTest {
    /**
     * Holds the "session" preferences, where the completed flag and uid are kept.
     */
    private SharedPreferences session;
    /**
     * The activity the helpers act on; nextActivity reads the intents it started, so it is
     * reassigned before each later step.
     */
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        session = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    @Test
    public void emptyFormWritesNothingAndSignOutReturnsToStart() {
        // A record holding only the phone number, so the form starts blank.
        String uid = start(TestSupport.signIn("+15551234567"), new ChatRecord("", "", "", "", "+15551234567", ""));
        activity.findViewById(R.id.sv).performClick();
        TestSupport.idle();
        // Each required field's hint turns red when the form is saved empty.
        for (int id : new int[]{R.id.fname, R.id.lname, R.id.email, R.id.unameet}) {
            assertEquals(Color.RED, ((EditText) activity.findViewById(id)).getCurrentHintTextColor());
        }
        // The stored uname stays the record's empty string and no user name is claimed.
        assertEquals("", TestSupport.value("users/" + uid + "/uname"));
        assertEquals(null, TestSupport.value("usernames"));

        // Sign-out must sign the user out and clear every session entry, this uid included.
        session.edit().putString("uid", uid).commit();
        activity.findViewById(R.id.so).performClick();
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(session.getAll().isEmpty());
        assertEquals(splash_screen.class.getName(), nextActivity());
    }

    @Test
    public void fullFormClaimsAFreeUserNameAndSavesTheProfile() {
        String email = "ann@example.com";
        // Google sign-in with an account carrying the email extra; the resulting user's uid keys
        // the profile.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("email", email)).getResult().getIdToken(), null));
        String uid = start(FirebaseAuth.getInstance().getCurrentUser().getUid(), new ChatRecord("", "", email, "", "", ""));
        // With the email filled from the stored record, that field cannot be edited.
        assertFalse(activity.findViewById(R.id.email).isEnabled());
        type(R.id.fname, "Ann");
        type(R.id.lname, "Kay");
        type(R.id.unameet, "Ann_K");
        // User names are kept in lowercase, so the typed Ann_K collides with ann_k, claimed by
        // another uid.
        TestSupport.put("usernames/ann_k/id", "someone-else");

        // A six-digit number is rejected before the name check; a ten-digit one gets past it and
        // reaches the taken-name toast.
        assertEquals("ENTER A VALID PHONE NUMBER", save(R.id.ph, "555123"));
        assertEquals("Username Already Taken", save(R.id.ph, "5551234567"));
        // Neither failed save writes the profile.
        assertEquals("", TestSupport.value("users/" + uid + "/fname"));

        // A free name is claimed in lowercase and saved in lowercase in the profile.
        save(R.id.unameet, "Ann");
        assertEquals(uid, TestSupport.value("usernames/ann/id"));
        // TreeMap sorts the stored fields so the string comparison is stable; gender is whatever
        // the spinner has selected.
        assertEquals("{email=ann@example.com, fname=Ann, gndr=" + ((Spinner) activity.findViewById(R.id.g)).getSelectedItem()
                + ", lname=Kay, number=5551234567, uname=ann}", new TreeMap<>((Map<?, ?>) TestSupport.value("users/" + uid)).toString());
        assertEquals(splash_screen.class.getName(), nextActivity());
    }

    @Test
    public void verifiedNumberLongerThanTheTypedRuleIsSaved() {
        // The number field is never typed here; the verified +49 number from the record, longer
        // than the ten-digit number typed above, must be saved as is.
        String uid = start(TestSupport.signIn("+4915112345678"), new ChatRecord("", "", "", "", "+4915112345678", ""));
        type(R.id.fname, "Jo");
        type(R.id.lname, "Berg");
        type(R.id.email, "jo@example.com");
        save(R.id.unameet, "jo");
        assertEquals(uid, TestSupport.value("usernames/jo/id"));
        assertEquals("+4915112345678", TestSupport.value("users/" + uid + "/number"));
    }

    @Test
    public void storedProfileIsFilledKeysAreSetUpWithFriendsThenHome() {
        String uid = TestSupport.signIn("+15551234567");
        // friend1 has p and q stored for this uid and an encrypted own key under key/skey; friend2
        // already has a local pair key.
        TestSupport.put("friends/" + uid + "/id", "friend1;friend2;");
        TestSupport.put("key/" + uid + "/friend1/p", "1000003");
        TestSupport.put("key/" + uid + "/friend1/q", "5");
        // friend1's own key is encrypted with the password derived from its uid, in the same way
        // as every own key here.
        TestSupport.put("key/skey/friend1", encryption.encrypt("" + ("friend1".hashCode() + "").hashCode(), "456"));
        SharedPreferences keys = RuntimeEnvironment.getApplication().getSharedPreferences("key", Context.MODE_PRIVATE);
        keys.edit().putString("friend2", "77").commit();
        // A full record, including the user name, makes the form load filled.
        start(uid, new ChatRecord("Bo", "Lee", "bo@example.com", "FEMALE", "+15551234567", "bo"));
        assertEquals("bo", ((EditText) activity.findViewById(R.id.unameet)).getText().toString());
        // A user name that already exists cannot be edited.
        assertFalse(activity.findViewById(R.id.unameet).isEnabled());
        // For friend1 the activity writes an A value under key/friend1/<uid> and stores a pair key
        // locally.
        assertNotNull(TestSupport.value("key/friend1/" + uid + "/A"));
        assertNotNull(keys.getString("friend1", null));
        assertEquals("77", keys.getString("friend2", null));
        // friend2, already keyed locally, keeps 77 and gets nothing under key/<uid>.
        assertEquals(null, TestSupport.value("key/" + uid + "/friend2"));
        assertTrue(session.getBoolean("completed", false));
        // A new own key is made and stored encrypted, and it decrypts to the local copy.
        assertEquals(keys.getString("key", null), encryption.decrypt("" + ("" + uid.hashCode()).hashCode(), "" + TestSupport.value("key/skey/" + uid)));

        // setprofile goes to splash_screen, which goes to MainActivity, which, with completed set,
        // goes to rhome.
        assertEquals(splash_screen.class.getName(), nextActivity());
        activity = Robolectric.buildActivity(splash_screen.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextActivity());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(rhome.class.getName(), nextActivity());
    }

    @Test
    public void withNobodySignedInGoesBackToTheStart() {
        // Only create runs, so the activity must finish from onCreate when no user is signed in.
        activity = Robolectric.buildActivity(setprofile.class).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(splash_screen.class.getName(), nextActivity());
    }

    private String start(String uid, ChatRecord stored) {
        // The record is written before the activity is built, so the activity's first read sees
        // it.
        TestSupport.put("users/" + uid, stored);
        activity = Robolectric.buildActivity(setprofile.class).setup().get();
        TestSupport.idle();
        return uid;
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String save(int id, String text) {
        type(id, text);
        activity.findViewById(R.id.sv).performClick();
        TestSupport.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String nextActivity() {
        // idleFor moves the looper clock 1.5 s forward so delayed starts run;
        // getNextStartedActivity then consumes the intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
