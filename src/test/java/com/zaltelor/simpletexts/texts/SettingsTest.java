/*
 * Robolectric tests of the settings, privacy and profile activities against the TestSupport store,
 * with storage uploads landing under filesDir/storage. The delete test seeds an account linked to
 * other users and checks that confirming removes its own nodes, strips its uid from others' lists
 * and messages, deletes its picture, clears the session preferences and signs out. The privacy
 * test maps two switches onto a two-character flag. The profile test runs the gallery and camera
 * picks through the cropper and the upload, then checks how the local picture cache is rebuilt.
 * The ImageDecoder shadow declared in the class is registered for every test through @Config.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zaltelor.simpletexts.texts.settings.about;
import com.zaltelor.simpletexts.texts.settings.privacy;
import com.zaltelor.simpletexts.texts.settings.profile;
import com.zaltelor.simpletexts.texts.settings.settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/** Settings with its delete-account flow, the privacy switches, the own profile and its picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.FileImageDecoder.class)
public class SettingsTest {
    /** Robolectric's legacy ImageDecoder lacks the file-descriptor source that ImageView.setImageURI uses on sdk 35. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source) {
            // Reads the file descriptor through the input-stream decoder path, with a 4096-byte
            // read buffer.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[4096], source);
        }
    }

    /**
     * The application context, shared by the tests for cache and files directories and for
     * preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void settingsOpensScreensAndDeleteRemovesTheAccount() throws IOException {
        String me = TestSupport.signIn("+15550001");
        TestSupport.put("users/" + me + "/uname", "alice");
        TestSupport.put("usernames/alice/id", me);
        TestSupport.put("tokenid/" + me, "tok");
        TestSupport.put("lastseen/" + me, "1");
        TestSupport.put("friendstable/" + me + "/RECEIVED/id", "r1");
        TestSupport.put("friendstable/" + me + "/SENT/id", "s1");
        // r1's SENT list and s1's RECEIVED list each hold the uid between two other entries; after
        // deletion they are expected to read "a;b" and "c;d".
        TestSupport.put("friendstable/r1/SENT/id", "a;" + me + ";b");
        TestSupport.put("friendstable/s1/RECEIVED/id", "c;" + me + ";d");
        TestSupport.put("friends/" + me + "/id", "f1");
        // The uid appears twice as a whole entry and once inside "g"+uid. Only the whole entries
        // should go, so "uid;e;uid;guid;" becomes "e;guid;".
        TestSupport.put("friends/f1/id", me + ";e;" + me + ";g" + me + ";");
        // Each message table gets both directions with f1, plus an f1-to-g thread that must
        // survive the deletion.
        for (String table : new String[]{"messages", "pmessages"}) {
            TestSupport.put(table + "/" + me + "/f1/1/text", "hi");
            TestSupport.put(table + "/f1/" + me + "/1/text", "hi");
            TestSupport.put(table + "/f1/g/1/text", "keep");
        }
        File picture = new File(app.getCacheDir(), "p.jpg");
        new FileOutputStream(picture).close();
        // An empty picture is uploaded to pimg/<uid>; its stored copy under filesDir/storage is
        // expected to disappear after deletion.
        FirebaseStorage.getInstance().getReference("pimg/" + me).putFile(Uri.fromFile(picture));
        // A session preference that the delete flow is expected to wipe.
        app.getSharedPreferences("session", 0).edit().putString("theme", "dark").apply();

        settings screen = Robolectric.buildActivity(settings.class).setup().get();
        TestSupport.idle();
        int[] buttons = {R.id.profile, R.id.privacy_cl, R.id.about_cl};
        Class<?>[] opens = {profile.class, privacy.class, about.class};
        // Each of the three entries must start its matching screen; getNextStartedActivity takes
        // the started intents in order.
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        View panel = screen.findViewById(R.id.deleteframe);
        // The first click only reveals the confirmation panel, and the no button hides it again
        // without deleting anything.
        screen.findViewById(R.id.delt).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        screen.findViewById(R.id.delete_no).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("alice", TestSupport.value("users/" + me + "/uname"));

        screen.findViewById(R.id.delt).performClick();
        // The panel is shown again before confirming, this time for real.
        screen.findViewById(R.id.delete_confirm).performClick();
        TestSupport.idle();
        // The path prefix is also the failure message, so a failing assert names the table that
        // was left behind.
        for (String gone : new String[]{"users/", "tokenid/", "lastseen/", "friendstable/", "friends/", "messages/", "pmessages/"}) {
            assertNull(gone, TestSupport.value(gone + me));
        }
        assertNull(TestSupport.value("usernames/alice"));
        assertEquals("a;b", TestSupport.value("friendstable/r1/SENT/id"));
        assertEquals("c;d", TestSupport.value("friendstable/s1/RECEIVED/id"));
        // Only whole "<uid>;" entries were dropped; the "g"+uid entry stays intact.
        assertEquals("e;g" + me + ";", TestSupport.value("friends/f1/id"));
        for (String table : new String[]{"messages", "pmessages"}) {
            assertNull(TestSupport.value(table + "/f1/" + me));
            assertEquals("keep", TestSupport.value(table + "/f1/g/1/text"));
        }
        assertFalse(new File(app.getFilesDir(), "storage/pimg/" + me).exists());
        assertTrue(app.getSharedPreferences("session", 0).getAll().isEmpty());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // After signing out, the screen starts MainActivity and finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteOfAnAccountWithNoFriendsOrMessagesStillSignsOut() {
        String me = TestSupport.signIn("+15550005");
        TestSupport.put("users/" + me + "/uname", "bob");
        settings screen = Robolectric.buildActivity(settings.class).setup().get();
        // The confirm button is clicked without first opening the panel; an account with only a
        // users node still completes the whole delete.
        screen.findViewById(R.id.delete_confirm).performClick();
        TestSupport.idle();
        assertNull(TestSupport.value("users/" + me));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacySwitchesShowAndChangeTheirOwnFlag() {
        String me = TestSupport.signIn("+15550002");
        privacy screen = Robolectric.buildActivity(privacy.class).setup().get();
        TestSupport.idle();
        // With no stored flag, opening the screen writes "00", and both switches show as on.
        assertEquals("00", TestSupport.value("privacy/" + me));
        assertTrue(((Switch) screen.findViewById(R.id.email_switch)).isChecked() && ((Switch) screen.findViewById(R.id.number_switch)).isChecked());

        // The first character belongs to the email switch and the second to the number switch,
        // where '0' means on. So "01" leaves email on and number off.
        TestSupport.put("privacy/" + me, "01");
        screen = Robolectric.buildActivity(privacy.class).setup().get();
        TestSupport.idle();
        Switch email = screen.findViewById(R.id.email_switch), number = screen.findViewById(R.id.number_switch);
        assertTrue(email.isChecked());
        assertFalse(number.isChecked());
        email.performClick();
        TestSupport.idle();
        // Turning email off sets its character to '1', so "01" becomes "11". Turning number on
        // then gives "10".
        assertEquals("11", TestSupport.value("privacy/" + me));
        number.performClick();
        TestSupport.idle();
        assertEquals("10", TestSupport.value("privacy/" + me));
        assertFalse(email.isChecked());
        assertTrue(number.isChecked());
    }

    @Test
    public void profileShowsFieldsChangesPictureAndKeepsItsCache() throws IOException {
        String me = TestSupport.signIn("+15550003");
        TestSupport.put("users/" + me + "/fname", "Ann");
        TestSupport.put("users/" + me + "/number", "+15550003");
        // cache is the local copy in the cache directory, and stored is the file the storage
        // upload writes.
        File cache = new File(app.getCacheDir(), me + ".jpg"), stored = new File(app.getFilesDir(), "storage/pimg/" + me);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera";
        cameraApp.activityInfo.name = "camera.Take";
        // Registers an activity for the capture intent so it resolves to a handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);

        profile screen = Robolectric.buildActivity(profile.class).setup().get();
        TestSupport.idle();
        // The screen shows the stored first name and number.
        assertTrue(TestSupport.screen(screen).contains("[Ann] [+15550003]"));
        // Before any picture exists, no cache copy is created.
        assertFalse(cache.exists());
        // The same pick, crop and upload sequence runs once through the gallery button and once
        // through the camera button.
        for (int button : new int[]{R.id.profile_gallery_button, R.id.profile_camera_button}) {
            screen.findViewById(R.id.editimg).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(button).performClick();
            // Picking a source closes the chooser dialog.
            assertFalse(dialog.isShowing());
            Intent pick = shadowOf(screen).getNextStartedActivity();
            File picked;
            Intent result = null;
            if (button == R.id.profile_gallery_button) {
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
                // The gallery answer is a file Uri to a 60×30 JPEG.
                picked = jpeg(new File(app.getCacheDir(), "gallery.jpg"), 60, 30);
                result = new Intent().setData(Uri.fromFile(picked));
            } else {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
                // For the camera, the profile has already created a temppic file in the cache, and
                // the test fills it with a 50×80 JPEG. The camera result therefore carries no data
                // intent.
                picked = jpeg(app.getCacheDir().listFiles((dir, name) -> name.startsWith("temppic"))[0], 50, 80);
            }
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
            Intent crop = shadowOf(screen).getNextStartedActivity();
            assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
            // The real CropImageActivity runs with the crop intent, and its result code and intent
            // are handed back to the profile.
            CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
            shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
            File cropped = new File(shadowOf(cropper).getResultIntent().getData().getPath());
            Bitmap image = BitmapFactory.decodeFile(cropped.getPath());
            // Both the wide and the tall source come out square, so the crop is held to a 1:1
            // ratio.
            assertEquals(image.getWidth(), image.getHeight());
            Button upload = screen.findViewById(R.id.upload);
            assertEquals(View.VISIBLE, upload.getVisibility());
            upload.performClick();
            TestSupport.idle();
            assertEquals("NEW PROFILE PICTURE UPLOADED", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, upload.getVisibility());
            assertTrue(stored.length() > 0);
            // Uploading also refreshes the cache copy so that it matches the stored file byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(cache.toPath()));
            // The cropped file is deleted after the upload. The gallery file survives, but the
            // camera's temp file does not.
            assertFalse(cropped.exists());
            assertEquals(button == R.id.profile_gallery_button, picked.exists());
        }
        // With the cache deleted, reopening the profile restores it from storage.
        cache.delete();
        Robolectric.buildActivity(profile.class).setup();
        TestSupport.idle();
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(cache.toPath()));
        // A one-byte cache that no longer matches the stored picture is also replaced on the next
        // open.
        Files.write(cache.toPath(), new byte[]{1});
        Robolectric.buildActivity(profile.class).setup();
        TestSupport.idle();
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(cache.toPath()));
    }

    private static File jpeg(File file, int width, int height) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap compressed as JPEG at quality 90. The file is returned so the
            // call can be used inline.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
