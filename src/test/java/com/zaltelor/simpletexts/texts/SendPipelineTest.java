/*
 * A single Robolectric test opens the chat activity toward bob and checks what each send writes to
 * the store. The send helper clears bob's notification node, types and submits a text, then finds
 * the new message's time key. The push helper joins the notification's message, time and token
 * into one string. The test runs through a plain send, three mute states, an online recipient,
 * three media types sent through FirebaseChat.sendMessage directly, and a private chat.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zaltelor.simpletexts.texts.messaging.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

/** A text typed in the chat goes through FirebaseChat.sendMessage to both copies, the mute check and the push record. */
@RunWith(RobolectricTestRunner.class)
public class SendPipelineTest {
    private String me;
    private String bob;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void writesBothCopiesAndThePushRecordUnlessMuted() {
        // me is signed in after bob, and every assertion below treats me as the sender and bob as
        // the recipient.
        bob = TestSupport.signIn("+15550200002");
        me = TestSupport.signIn("+15550200001");
        // bob's pair key is stored under his uid in the "key" preferences, so encrypting "hello"
        // with it reproduces the stored message below.
        RuntimeEnvironment.getApplication().getSharedPreferences("key", 0).edit().putString(bob, "pairkey1").commit();
        TestSupport.put("tokenid/" + bob, "tokB");
        // bob starts OFFLINE; the ONLINE case further down shows that no push record is written
        // while he is online.
        TestSupport.put("online/" + bob + "/status", "OFFLINE");
        TestSupport.put("online/" + bob + "/lastseen", "1");
        // An empty type opens the normal chat; "pchat" opens the private one.
        Activity chat = open("");

        String time = send(chat, "hello");
        // The same message map is written under me/bob and under bob/me with the same time key.
        Map<?, ?> copy = (Map<?, ?>) TestSupport.value("messages/" + me + "/" + bob + "/" + time);
        assertEquals(copy, TestSupport.value("messages/" + bob + "/" + me + "/" + time));
        String sealed = encryption.encrypt("pairkey1", "hello");
        // Wrapping the map in a TreeMap sorts its keys, so the string comparison does not depend
        // on map order. A text message carries tv 0, status SENT and an empty encrypted field.
        assertEquals("{encrypted=, from=" + me + ", message=" + sealed + ", status=SENT, to=" + bob + ", tv=0}",
                new TreeMap<>(copy).toString());
        // The push record holds the encrypted text, the message's time key and bob's token.
        assertEquals(sealed + " " + time + " tokB", push());

        // A mute time one hour in the future suppresses the push record.
        TestSupport.put("nonotif/" + bob + "/" + me, System.currentTimeMillis() + 3_600_000);
        send(chat, "muted");
        assertNull(TestSupport.value("notification/" + bob));
        // The value 1 also suppresses the push, and the check below shows that the entry is left
        // untouched.
        TestSupport.put("nonotif/" + bob + "/" + me, 1L);
        send(chat, "muted for ever");
        assertNull(TestSupport.value("notification/" + bob));
        assertEquals(1L, TestSupport.value("nonotif/" + bob + "/" + me));
        // A mute time already in the past lets the push through and removes bob's whole nonotif
        // node.
        TestSupport.put("nonotif/" + bob + "/" + me, System.currentTimeMillis() - 1);
        time = send(chat, "unmuted");
        assertNull(TestSupport.value("nonotif/" + bob));
        assertEquals(encryption.encrypt("pairkey1", "unmuted") + " " + time + " tokB", push());
        TestSupport.put("online/" + bob + "/status", "ONLINE");
        send(chat, "online");
        assertNull(TestSupport.value("notification/" + bob));
        // Reset to OFFLINE so the media and private sends below produce push records again.
        TestSupport.put("online/" + bob + "/status", "OFFLINE");

        String[] labels = {"\uD83D\uDDBC\uFE0FImage", "\uD83C\uDFA5Video", "\uD83D\uDCC4Document"};
        for (int tv = 1; tv <= 3; tv++) {
            // The media name follows the me_bob_tv pattern. For tv 1 to 3, the push message is a
            // fixed label for that type, taken from labels[tv - 1], rather than the name.
            FirebaseChat.sendMessage(me, bob, me + "_" + bob + "_" + tv, "", tv, "null", "", "tokB");
            TestSupport.idle();
            assertEquals(labels[tv - 1], TestSupport.value("notification/" + bob + "/" + me + "/message"));
        }
        // The private chat writes into pmessages, and its push text is a fixed phrase instead of
        // the encrypted content.
        time = send(open("pchat"), "secret");
        assertEquals("SENT", TestSupport.value("pmessages/" + bob + "/" + me + "/" + time + "/status"));
        assertEquals("Private Message " + time + " tokB", push());
    }

    /**
     * The id, from and type extras are what the chat activity is opened with in these tests.
     */
    private Activity open(String type) {
        Intent intent = new Intent().putExtra("id", bob).putExtra("from", "home").putExtra("type", type);
        return Robolectric.buildActivity(main.class, intent).setup().get();
    }

    /** Types the text and presses send; returns the new message's time key. */
    private String send(Activity chat, String text) {
        // Clearing the node first means a null afterwards shows that this send wrote no push
        // record.
        TestSupport.put("notification/" + bob, null);
        // Message keys are millisecond times. Any message sent earlier has a key below this value,
        // so only the new one can pass the check below.
        long before = System.currentTimeMillis();
        ((EditText) chat.findViewById(R.id.chat_text)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        TestSupport.idle();
        // The table is chosen from the chat's own type extra, so the same helper works for both
        // normal and private chats.
        String table = chat.getIntent().getStringExtra("type").equals("pchat") ? "pmessages/" : "messages/";
        Map<?, ?> all = (Map<?, ?>) TestSupport.value(table + me + "/" + bob);
        for (Object key : all.keySet()) {
            if (Long.parseLong("" + key) >= before) {
                return "" + key;
            }
        }
        // Reached only when no key at or after the click time exists, meaning the send wrote
        // nothing.
        throw new AssertionError("not sent: " + text);
    }

    /**
     * Joins message, time and tokenid with spaces; a missing field shows up as "null" in the
     * string.
     */
    private String push() {
        String at = "notification/" + bob + "/" + me + "/";
        return TestSupport.value(at + "message") + " " + TestSupport.value(at + "time") + " " + TestSupport.value(at + "tokenid");
    }
}
