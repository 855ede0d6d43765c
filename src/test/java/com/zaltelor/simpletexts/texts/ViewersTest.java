/*
 * Smoke-tests the screens that mostly show what they are given: about, image_viewer, video_viewer,
 * encryption and scanqr. It also checks textsweb, which scans a code and stores data under webdata
 * for it. The viewers are fed a JPEG written into the cache folder or a made-up video path. Scan
 * results are delivered straight to onActivityResult or through receiveResult, and failures are
 * read from the latest toast.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.zaltelor.simpletexts.texts.settings.about;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** About, the image and video viewers, the encryption screen, scanqr, and web texts. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void aboutViewersEncryptionScreenAndScanQr() throws Exception {
        String shown = TestSupport.screen(Robolectric.buildActivity(about.class).setup().get());
        // The shown text is also the failure message, so a failed run prints what the screen held.
        assertTrue(shown, shown.contains("[Texts v3.68") && shown.contains("Android Image Cropper"));

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Opens the same picture once without and once with the "pchat" extra.
        for (String chat : new String[]{null, "pchat"}) {
            Intent open = new Intent().putExtra("name", picture.getPath()).putExtra("pchat", chat);
            Activity viewer = Robolectric.buildActivity(image_viewer.class, open).setup().get();
            ImageView image = viewer.findViewById(R.id.image_viewer_view);
            // Polls up to 50 times at 20 ms each for the decoded picture.
            for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                TestSupport.idle();
            }
            assertNotNull(image.getDrawable());
            // FLAG_SECURE, which keeps the window out of screenshots, must be set exactly when
            // "pchat" was given.
            assertEquals(chat != null, (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        }
        // Without a "name" extra the image viewer closes itself.
        assertTrue(Robolectric.buildActivity(image_viewer.class).setup().get().isFinishing());

        Activity video = Robolectric.buildActivity(video_viewer.class, new Intent().putExtra("name", "/v/clip.mp4")).setup().get();
        VideoView videoView = video.findViewById(R.id.videoView);
        assertEquals("file:///v/clip.mp4", shadowOf(videoView).getVideoURIString());
        assertTrue(videoView.isPlaying());

        assertFalse(Robolectric.buildActivity(encryption.class).setup().get().isFinishing());

        scanqr scanner = Robolectric.buildActivity(scanqr.class).setup().get();
        // A cancelled scan with no data shows the toast and leaves the screen open.
        scanner.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        // A scanned value ends the screen and is handed back under the same extra.
        scanner.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "x"));
        assertTrue(scanner.isFinishing());
        assertEquals("x", shadowOf(scanner).getResultIntent().getStringExtra(Intents.Scan.RESULT));
    }

    @Test
    public void webTextsStoresTheKeyForTheScannedCode() {
        String me = TestSupport.signIn("+15550004");
        // Gives the user a stored message before the code is scanned.
        TestSupport.put("messages/" + me + "/partner/1/text", "hi");
        textsweb web = Robolectric.buildActivity(textsweb.class).setup().get();
        // The first click is made without camera permission, so it must ask for CAMERA.
        web.findViewById(R.id.scan).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
        // Drains whatever that click started, so that the next call returns the scan Intent.
        shadowOf(web).getNextStartedActivity();

        shadowOf(web.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        web.findViewById(R.id.scan).performClick();
        Intent scan = shadowOf(web).getNextStartedActivity();
        // A code containing "/" gets the same toast as a cancel and writes nothing under webdata.
        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "web/code1"));
        TestSupport.idle();
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.value("webdata"));
        shadowOf(web).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.value("webdata"));

        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "webcode1"));
        TestSupport.idle();
        assertEquals(me, TestSupport.value("webdata/webcode1/id"));
        // The stored key, decrypted with the code as the key, must equal the hash of the decimal
        // text of the uid's hash. For example, if me.hashCode() were 5, then "5".hashCode() is 53,
        // so "53" is expected.
        assertEquals("" + ("" + me.hashCode()).hashCode(), encryption.decrypt("webcode1", "" + TestSupport.value("webdata/webcode1/key")));
    }
}
