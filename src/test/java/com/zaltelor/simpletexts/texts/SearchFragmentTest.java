/*
 * Robolectric tests for the third tab of the rhome activity, run against the TestSupport-backed
 * data store. setUp signs in as ann and seeds four more users, bob, cy, dan and eve, with bob
 * already a friend, then opens home on that tab. The first test decodes the on-screen QR bitmap
 * back to ann's username. It then checks the toast and the stored request for several typed names,
 * a scanned name and a cancelled scan. The second test rebuilds home and checks that each pending
 * request gets one accept-or-decline dialog whose button updates the requests and friends nodes.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The add tab shows the own name as QR, sends requests by typed or scanned name, and accepts or declines requests. */
@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * The uid returned by signIn; it is used as a path segment in every store path below.
     */
    private String me;
    private rhome home;
    private ActivityController<rhome> controller;

    @Before
    public void setUp() {
        TestSupport.reset();
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.tipsSeen();
        // Committed synchronously before openHome, so the value is already in the "key"
        // preferences file when the activity is built.
        app.getSharedPreferences("key", 0).edit().putString("key", "12345").commit();
        // Granted before home opens, so the camera permission is already held when the scan button
        // is clicked later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        me = TestSupport.signIn("+15550300001");
        TestSupport.put("users/" + me + "/uname", "ann");
        // Each name is mapped both ways: usernames/<name>/id points to "uid"+name, and
        // users/uid<name>/uname points back. For example, "cy" maps to "uidcy".
        for (String name : new String[]{"bob", "cy", "dan", "eve"}) {
            TestSupport.put("usernames/" + name + "/id", "uid" + name);
            TestSupport.put("users/uid" + name + "/uname", name);
        }
        // The friends list is a semicolon-terminated string of uids, so bob starts as a friend;
        // the typed "bob" case below depends on this.
        TestSupport.put("friends/" + me + "/id", "uidbob;");
        openHome();
    }

    /**
     * Builds rhome through setup, selects the tab at index 2 and drains pending work. setUp calls
     * it, and the second test calls it again after destroying the first instance.
     */
    private void openHome() {
        controller = Robolectric.buildActivity(rhome.class).setup();
        home = controller.get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Runs queued tasks so the tab's store reads have finished before any assertion looks at
        // its views.
        TestSupport.idle();
    }

    /**
     * The cast is needed because Robolectric's getLatestDialog is typed as a plain Dialog.
     */
    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void qrCodeAndRequestsByTypedOrScannedName() throws Exception {
        assertEquals("ann", ((TextView) home.findViewById(R.id.qrid)).getText().toString());
        // The image view's bitmap is read pixel by pixel into an ARGB array and decoded with
        // ZXing. The match proves that the QR image itself encodes "ann", not just the label next
        // to it.
        Bitmap qr = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.qrcodearea)).getDrawable()).getBitmap();
        int w = qr.getWidth(), h = qr.getHeight();
        int[] px = new int[w * h];
        qr.getPixels(px, 0, w, 0, 0, w, h);
        assertEquals("ann", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());

        TestSupport.put("requests/uidcy/uidzed", "uidzed"); // cy's request from another user stays
        // Each pair holds the typed text and the toast it should produce: an unrequested user, an
        // unknown name, an existing friend and an empty field.
        String[][] entries = {{"cy", "Request sent, Ask cy to accept"}, {"nobody", "No Such User Found"},
                {"bob", "The person is already your friend"}, {"", "Please Enter ID"}};
        for (String[] e : entries) {
            // Each entry opens its own dialog, and the newest dialog is the one filled in.
            home.findViewById(R.id.scanid).performClick();
            AlertDialog d = latestDialog();
            ((EditText) shadowOf(d).getView()).setText(e[0]);
            // The neutral button is the one that submits the typed name.
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            TestSupport.idle();
            assertEquals(e[1], ShadowToast.getTextOfLatestToast());
        }
        // A request is stored under the target's uid and keyed by the sender's uid. The request cy
        // already had from uidzed survives, and the friend bob gets no request node at all.
        assertEquals(me, TestSupport.value("requests/uidcy/" + me));
        assertEquals("uidzed", TestSupport.value("requests/uidcy/uidzed"));
        assertNull(TestSupport.value("requests/uidbob"));

        // "dan" plays a successful scan; null plays a cancelled one, which comes back with
        // RESULT_CANCELED and no data.
        for (String scanned : new String[]{"dan", null}) {
            home.findViewById(R.id.scanbtn).performClick();
            // The scan button has to start the ZXing scan action; the captured intent is then
            // answered with the result.
            Intent scan = shadowOf(home).getNextStartedActivity();
            assertEquals(Intents.Scan.ACTION, scan.getAction());
            shadowOf(home).receiveResult(scan, scanned == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    scanned == null ? null : new Intent().putExtra(Intents.Scan.RESULT, scanned));
            TestSupport.idle();
        }
        // The scanned name produced a request just like a typed one, and the cancelled scan left
        // the invalid-code toast as the latest one.
        assertEquals(me, TestSupport.value("requests/uiddan/" + me));
        assertEquals("Invalid QR Code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingRequestsAcceptedOrDeclined() {
        // The tab shown once more, then home reopened: still one dialog per request, none from the old home.
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // The first home goes through pause, stop and destroy in lifecycle order before a fresh
        // instance is built.
        controller.pause().stop().destroy();
        openHome();
        // two requests pending at once, from dan and eve
        for (String from : new String[]{"dan", "eve"}) {
            // The requests are written only after the new home is open, so they arrive while the
            // tab is listening.
            TestSupport.put("requests/" + me + "/uid" + from, "uid" + from);
        }
        // Exactly two dialogs for two requests, even after the tab was reselected and the activity
        // rebuilt.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (int i = 0; i < 2; i++) {
            String from = i == 0 ? "dan" : "eve";
            AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().get(i);
            assertTrue(d.isShowing());
            assertEquals("Accept Request?", shadowOf(d).getTitle().toString());
            assertTrue(shadowOf(d).getMessage().toString().contains(from));
            // dan's dialog is accepted with the positive button, and eve's is declined with the
            // negative button.
            d.getButton(i == 0 ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            TestSupport.idle();
            // Either choice removes that request entry from the store.
            assertNull(TestSupport.value("requests/" + me + "/uid" + from));
        }
        // Still two dialogs, so accepting or declining opened no further dialog.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNull(TestSupport.value("requests/" + me));
        // Accepting appends dan's uid, with its trailing semicolon, after bob's. It also gives dan
        // a list holding me, while the declined eve gets no friends node.
        assertEquals("uidbob;uiddan;", TestSupport.value("friends/" + me + "/id"));
        assertEquals(me + ";", TestSupport.value("friends/uiddan/id"));
        assertNull(TestSupport.value("friends/uideve"));
        // The new-request indicator is hidden once no requests remain.
        assertEquals(View.GONE, home.findViewById(R.id.newreqtv).getVisibility());
    }
}
