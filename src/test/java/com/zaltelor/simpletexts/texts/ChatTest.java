/*
 * Tests the chat screen main with Robolectric between two accounts that share one pair key.
 * Account A sends an empty text, an encrypted text, an image, a video and a document. B then opens
 * the chat from a notification and sees the decrypted text, SEEN marks in both copies, restored
 * file downloads and the image viewer. B also replies by swipe. Last, a private chat is checked
 * for the secure window flag and for its separate "pmessages" tree. Helpers open the screen, type,
 * attach through a content Uri and let pending work finish.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltelor.simpletexts.texts.messaging.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

/** A chat between two friends: encrypted text, reply by swipe, image, video and document, seen marks, private chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ChatTest {
    /**
     * Image bytes attached as "p.png" and compared byte for byte after B's download.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private final Context context = RuntimeEnvironment.getApplication();
    private String a, b;

    @Before
    public void setUp() {
        TestSupport.reset();
        b = TestSupport.signIn("+15550000002");
        // Signing in a last makes A the current user until B signs in again mid-test.
        a = TestSupport.signIn("+15550000001");
        // Each user stores the same key under the other's id, so text A encrypts decrypts on B's
        // side.
        context.getSharedPreferences("key", Context.MODE_PRIVATE).edit().putString(a, "81234567890123456").putString(b, "81234567890123456").commit();
        for (String uid : new String[]{a, b}) {
            // Tokens must exist, because main sends nothing when tokenid for the partner is empty.
            TestSupport.put("tokenid/" + uid, "token-" + uid);
            TestSupport.put("users/" + uid + "/fname", "Name");
            TestSupport.put("users/" + uid + "/lname", uid.substring(0, 4));
        }
    }

    private ActivityController<main> open(String other, String from, String type) {
        Intent intent = new Intent(context, main.class).putExtra("id", other).putExtra("from", from).putExtra("type", type);
        // setup() runs the lifecycle through resume, and the idle afterwards completes the one-off
        // reads for title and token.
        ActivityController<main> chat = Robolectric.buildActivity(main.class, intent).setup();
        TestSupport.idle();
        return chat;
    }

    private void type(Activity chat, String text) {
        ((TextView) chat.findViewById(R.id.chat_text)).setText(text);
        chat.findViewById(R.id.chat_send).performClick();
        settle();
    }

    private void attach(Activity chat, String name, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), data);
        chat.findViewById(R.id.chat_attach).performClick();
        // Answers the picker intent that the attach click started with a content Uri of the
        // written file.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(content(file)));
        settle();
    }

    /** A content Uri of file, as a picker gives it. */
    static Uri content(File file) {
        // The authority must match the FileProvider declared by the app, or getUriForFile fails.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.zaltelor.simpletexts.texts.provider", file);
    }

    private static void settle() {
        // Running the main looper for a second lets posted callbacks, such as upload success,
        // finish before the database work is drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idle();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> messages(String path) {
        return (Map<String, Map<String, Object>>) TestSupport.value(path);
    }

    /** The body of the message of type tv in messages (one of each type here). */
    private static String body(Map<String, Map<String, Object>> messages, long tv) {
        // tv is compared as a long, the type the stored values come back as here.
        return messages.values().stream().filter(m -> m.get("tv").equals(tv)).findFirst().get().get("message").toString();
    }

    @Test
    public void friendsExchangeTextsRepliesAndFiles() throws Exception {
        main chatA = open(b, "", "").get();
        // An empty text sends nothing, so four messages are expected: one text and three files.
        type(chatA, "");
        type(chatA, "hello");
        attach(chatA, "p.png", PNG);
        attach(chatA, "v.mp4", new byte[]{9, 8, 7});
        attach(chatA, "d.pdf", new byte[]{1, 2, 3});
        Map<String, Map<String, Object>> sent = messages("messages/" + a + "/" + b);
        assertEquals(4, sent.size());
        // The stored body differs from the typed text because it is encrypted with the pair key.
        assertNotEquals("hello", body(sent, 0));

        File inbox = new File(context.getFilesDir(), a);
        // switch device: B's phone has none of the files A's chat fetched there
        for (File f : inbox.listFiles()) {
            f.delete();
        }
        // and an image and a video whose earlier download failed and left an empty file
        new File(inbox, body(sent, 1)).createNewFile();
        new File(inbox, body(sent, 2)).createNewFile();
        TestSupport.signIn("+15550000002");
        ActivityController<main> controller = open(a, "notif", "");
        main chatB = controller.get();
        RecyclerView list = chatB.findViewById(R.id.chat_rv);
        View hello = list.findViewHolderForAdapterPosition(0).itemView;
        // The received row shows the decrypted text.
        assertEquals("hello", ((TextView) hello.findViewById(R.id.crfrom)).getText().toString());
        // Opening the chat marks every message from A as SEEN in both users' copies.
        for (String key : sent.keySet()) {
            assertEquals("SEEN", TestSupport.value("messages/" + a + "/" + b + "/" + key + "/status"));
            assertEquals("SEEN", TestSupport.value("messages/" + b + "/" + a + "/" + key + "/status"));
        }
        assertArrayEquals(PNG, Files.readAllBytes(new File(inbox, body(sent, 1)).toPath()));
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(new File(inbox, body(sent, 2)).toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(inbox, body(sent, 3)).toPath()));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cr_from_image).performClick();
        Intent viewer = shadowOf(chatB).getNextStartedActivity();
        assertEquals(image_viewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(new File(inbox, body(sent, 1)).getPath(), viewer.getStringExtra("name"));

        // ItemTouchHelper is the list's first decoration; its private callback is read by
        // reflection so a right swipe can be fired directly.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(list.getChildViewHolder(hello), ItemTouchHelper.RIGHT);
        assertEquals("hello", ((TextView) chatB.findViewById(R.id.chat_reply)).getText().toString());
        type(chatB, "yes");
        Map<String, Map<String, Object>> replies = messages("messages/" + b + "/" + a);
        // Keys are send times of equal length, so the largest key is B's newest message, the
        // reply.
        assertEquals("hello", replies.get(Collections.max(replies.keySet())).get("reply"));
        assertEquals(View.GONE, chatB.findViewById(R.id.chat_reply).getVisibility());
        assertTrue(TestSupport.screen(chatB).contains("[hello] [yes]"));
        // Stopping first detaches the listeners; from "notif" makes back start rhome.
        controller.pause().stop();
        chatB.onBackPressed();
        assertEquals(rhome.class.getName(), shadowOf(chatB).getNextStartedActivity().getComponent().getClassName());

        main secret = open(a, "", "pchat").get();
        assertTrue((secret.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        type(secret, "psst");
        assertEquals(1, messages("pmessages/" + a + "/" + b).size());
        // The private message went only to pmessages, so messages/a/b still holds A's four plus
        // B's reply.
        assertEquals(5, messages("messages/" + a + "/" + b).size());
        secret.onBackPressed();
        assertNull(shadowOf(secret).getNextStartedActivity());
    }
}
