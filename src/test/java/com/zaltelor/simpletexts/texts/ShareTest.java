/*
 * Robolectric tests of the receive_message share screen. setUp signs in b and then a, stores b's
 * pair key, and makes b a's only friend with names and a token. The share helper opens the screen
 * with a share intent, sends to that one friend and pumps the main looper until the screen
 * finishes. sent reads the messages a has sent to b. The test shares text, one image, two images,
 * and finally text with no pair key.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltelor.simpletexts.texts.messaging.receive_message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** Text and images shared from another app reach the friend picked in receive_message. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The pair key is stored under b, and shared text is expected to decrypt with it.
     */
    private static final String KEY = "71234567890123456";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * a is signed in last and is the sender throughout.
     */
    private String a, b;

    @Before
    public void setUp() {
        TestSupport.reset();
        b = TestSupport.signIn("+15550000002");
        a = TestSupport.signIn("+15550000001");
        context.getSharedPreferences("key", Context.MODE_PRIVATE).edit().putString(b, KEY).commit();
        // b is a's only friend, so the list shows exactly one row.
        TestSupport.put("friends/" + a + "/id", b + ";");
        TestSupport.put("users/" + b + "/fname", "Bea");
        TestSupport.put("users/" + b + "/lname", "Lee");
        TestSupport.put("users/" + b + "/uname", "bealee");
        TestSupport.put("tokenid/" + b, "token-b");
    }

    /** Opens the share screen with intent, presses "send" on the friend's row, and runs the uploads one at a time until it closes. */
    private Activity share(Intent intent) throws InterruptedException {
        Activity screen = Robolectric.buildActivity(receive_message.class, intent).setup().get();
        TestSupport.idle();
        // The row shows the full name in one view and the username in another.
        assertTrue(TestSupport.screen(screen).contains("[Bea Lee] [bealee]"));
        RecyclerView friends = screen.findViewById(R.id.msgr_rv);
        assertEquals(1, friends.getAdapter().getItemCount());
        friends.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.msgr_send).performClick();
        // Up to 200 rounds with a 3 ms sleep each. Every round runs at most one main-looper task,
        // and the sleep gives other threads time to post the upload callbacks that finish the
        // screen.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(3);
        }
        // Fails if the screen has not finished within those rounds.
        assertTrue(screen.isFinishing());
        return screen;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> sent() {
        // The messages a sent to b, keyed by time key.
        return (Map<String, Map<String, Object>>) TestSupport.value("messages/" + a + "/" + b);
    }

    private Uri image(String name, boolean content) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // Writes ChatTest's PNG bytes. With content set to true the file is served as a content
        // Uri through ChatTest.content; otherwise it is passed as a file Uri.
        Files.write(file.toPath(), ChatTest.PNG);
        return content ? ChatTest.content(file) : Uri.fromFile(file);
    }

    @Test
    public void sharedTextAndImagesReachTheFriend() throws Exception {
        Activity text = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        // The screen quotes the shared text before it is sent.
        assertTrue(TestSupport.screen(text).contains("[Send message : look at this to]"));
        Map<String, Object> message = sent().values().iterator().next();
        // Text is stored encrypted with b's key and typed as tv 0.
        assertEquals("look at this", encryption.decrypt(KEY, "" + message.get("message")));
        assertEquals(0L, message.get("tv"));

        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image("one.png", true)));
        // The single image adds a second message.
        assertEquals(2, sent().size());

        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(image("two.png", true), image("three.jpg", false)));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        int images = 0;
        // Messages with tv 1 are images: one from the single share plus two from the multiple
        // share make 3. Each name starts with a_b_, and the uploaded file under
        // storage/img_send/a/b holds exactly the PNG bytes.
        for (Map<String, Object> m : sent().values()) {
            if (m.get("tv").equals(1L)) {
                images++;
                String name = "" + m.get("message");
                assertTrue(name.startsWith(a + "_" + b + "_"));
                assertArrayEquals(ChatTest.PNG, Files.readAllBytes(new File(context.getFilesDir(), "storage/img_send/" + a + "/" + b + "/" + name).toPath()));
            }
        }
        assertEquals(3, images);
        // After the uploads, the latest toast is the upload confirmation.
        assertEquals("Uploaded", ShadowToast.getTextOfLatestToast());

        // Without a pair key for b, the text is stored as plain text and has no encrypted field.
        context.getSharedPreferences("key", Context.MODE_PRIVATE).edit().remove(b).commit();
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no key yet"));
        assertTrue(sent().values().stream().anyMatch(m -> "no key yet".equals(m.get("message")) && m.get("encrypted") == null));
    }
}
