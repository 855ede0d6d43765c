/*
 * Acts out two devices in one process by switching the signed-in user and refilling the "key"
 * preferences with that user's own key before acting as them. The first test has a add b through
 * FirebaseChat.addFriend and checks both friend lists and a's pair key. It then opens b's home and
 * expects b to hold the same key under a's uid, and round-trips a text and a file with it. The
 * second test removes a's local key before adding, and expects it back from key/skey with the
 * stored copy unchanged.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Two new friends agree on one pair key, which round-trips texts and files. */
@RunWith(RobolectricTestRunner.class)
public class KeyExchangeTest {
    /**
     * Every simulated device shares these preferences, since all run in one application; device
     * clears them on each switch.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences keys = context.getSharedPreferences("key", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** Signs in on this "device" with the own key as MainActivity's key check leaves it. */
    private String device(String phone, String key) {
        String uid = TestSupport.signIn(phone);
        keys.edit().clear().putString("key", key).commit();
        // The own key is stored encrypted under the same uid-derived password that KeyCheckTest
        // decrypts with.
        TestSupport.put("key/skey/" + uid, encryption.encrypt("" + ("" + uid.hashCode()).hashCode(), key));
        TestSupport.put("key/" + uid + "/cd", "");
        return uid;
    }

    @Test
    public void newFriendsShareOnePairKey() throws Exception {
        // b is set up first, so a is the signed-in user when addFriend runs.
        String b = device("+15550000002", "456");
        String a = device("+15550000001", "123");
        FirebaseChat.addFriend(a, b, context);
        TestSupport.idle();
        // Each friend list gets the other uid with a trailing semicolon.
        assertEquals(b + ";", TestSupport.value("friends/" + a + "/id"));
        assertEquals(a + ";", TestSupport.value("friends/" + b + "/id"));
        // On a's device the pair key is stored under the friend's uid.
        String pair = keys.getString(b, null);
        assertNotNull(pair);

        // Switching back to b clears a's entries from the preferences, so a key found under a's
        // uid afterwards can only come from b's home activity.
        device("+15550000002", "456");
        Robolectric.buildActivity(rhome.class).setup();
        TestSupport.idle();
        assertEquals(pair, keys.getString(a, null));

        String secret = encryption.encrypt(pair, "hello there");
        assertNotEquals("hello there", secret);
        assertEquals("hello there", encryption.decrypt(pair, secret));
        // A key that differs by one character must not give back the text.
        assertNotEquals("hello there", encryption.decrypt(pair + "1", secret));
        // Nine bytes are sealed into one cache file and opened into another; the bytes read back
        // must match.
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        File sealed = new File(context.getCacheDir(), "sealed");
        File opened = new File(context.getCacheDir(), "opened");
        encryption.encryptToFile(pair, data, sealed.getPath());
        encryption.decryptToFile(pair, Files.readAllBytes(sealed.toPath()), opened.getPath());
        assertArrayEquals(data, Files.readAllBytes(opened.toPath()));
    }

    @Test
    public void ownKeyMissingOnThisDeviceIsFetchedNotOverwritten() {
        String b = device("+15550000002", "456");
        String a = device("+15550000001", "123");
        // Captured before the add so it can be compared afterwards.
        String skey = "" + TestSupport.value("key/skey/" + a);
        // Only the own key is removed; the friend data and the stored copy stay in place.
        keys.edit().remove("key").commit();
        FirebaseChat.addFriend(a, b, context);
        TestSupport.idle();
        assertEquals("123", keys.getString("key", ""));
        assertEquals(skey, TestSupport.value("key/skey/" + a));
    }
}
