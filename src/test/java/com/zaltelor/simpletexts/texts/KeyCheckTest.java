/*
 * Checks MainActivity's key check for a signed-in user whose profile is marked completed in the
 * "session" preferences. Each run builds MainActivity, idles, and must start rhome and finish. The
 * first run makes a three-digit key, stores it in the "key" preferences and stores it encrypted
 * under key/skey/<uid> with a password derived from the uid. Later runs, first with the key
 * already present, then with the local key cleared, then with the cd node removed, must end with
 * that same key.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A returning user's key is made or fetched from key/skey/<uid>, kept in the "key" preferences, then home. */
@RunWith(RobolectricTestRunner.class)
public class KeyCheckTest {
    /**
     * session holds completed, keychecked and uid; keys holds the user's own key under "key".
     */
    private SharedPreferences session, keys;

    @Before
    public void setUp() {
        TestSupport.reset();
        session = prefs("session");
        keys = prefs("key");
    }

    @Test
    public void keyIsMadeOnceAndFetchedOnEveryDevice() {
        String uid = TestSupport.signIn("+4915112345678");
        session.edit().putBoolean("completed", true).commit();
        startKeyCheck();
        String key = keys.getString("key", "");
        // The key is passed as the assertion message, so a failure shows the value that did not
        // match.
        assertTrue(key, key.matches("\\d{3}"));
        // The password is the uid's hashCode as a decimal string, hashed again and turned back
        // into a string; a hashCode of 42, for example, gives "42".hashCode(), which is 1662.
        String hash = "" + ("" + uid.hashCode()).hashCode();
        assertEquals(key, encryption.decrypt(hash, "" + TestSupport.value("key/skey/" + uid)));

        // A second run with the key already present sets keychecked and leaves the local and the
        // stored copy unchanged.
        startKeyCheck();
        assertEquals(true, session.getBoolean("keychecked", false));
        assertEquals(key, keys.getString("key", ""));
        assertEquals(key, encryption.decrypt(hash, "" + TestSupport.value("key/skey/" + uid)));

        // Acts as a new device: with no local key and no keychecked flag, the key must come back
        // from key/skey/<uid>, and the uid is written to session.
        keys.edit().clear().commit();
        session.edit().remove("keychecked").commit();
        startKeyCheck();
        assertEquals(key, keys.getString("key", ""));
        assertEquals(uid, session.getString("uid", ""));

        // With the cd node removed, the stored encrypted key must still decrypt to the original
        // key.
        TestSupport.put("key/" + uid + "/cd", null);
        session.edit().remove("keychecked").commit();
        startKeyCheck();
        assertEquals(key, encryption.decrypt(hash, "" + TestSupport.value("key/skey/" + uid)));
    }

    private void startKeyCheck() {
        // setup runs create, start and resume; idle lets the pending reads complete before the
        // started intent is checked.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // getNextStartedActivity consumes the intent, so each run checks only its own start.
        assertEquals(rhome.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
