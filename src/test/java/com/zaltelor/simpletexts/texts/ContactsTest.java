/*
 * Tests the contacts flow with Robolectric. From rhome's third tab, the contacts button asks for
 * READ_CONTACTS, and a grant opens the contacts screen. That screen matches numbers from the
 * PhoneBook provider against registered users and lists matches by name. Tapping a friend opens
 * main directly, while a non-friend needs the add-and-message dialog, which updates both friend
 * lists. Last, changes made after the screen is destroyed must not reach its list.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zaltelor.simpletexts.texts.messaging.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Phone contacts matched to registered numbers, listed by name; message a friend, or add a non-friend and message. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /** The phone's contacts provider: three contacts, each with one number. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each entry is id, display name and number, written in mixed formats; the third number
         * has no registered user until late in the test.
         */
        static final String[][] PEOPLE = {{"1", "Cy Ray", "555-0400-003"}, {"2", "Bob Stone", "+1 555 0400 002"}, {"3", "Zed Ash", "555 0400 009"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contacts query returns every person with HAS_PHONE_NUMBER 1. A Phone.CONTENT_URI
            // query returns the number of the person whose id equals the first selection argument.
            boolean phones = uri.equals(Phone.CONTENT_URI);
            MatrixCursor c = new MatrixCursor(phones ? new String[]{Phone.NUMBER} : new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            for (String[] p : PEOPLE) {
                if (!phones) c.addRow(new Object[]{p[0], p[1], 1});
                else if (p[0].equals(args[0])) c.addRow(new Object[]{p[2]});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String me;

    @Before
    public void setUp() {
        TestSupport.reset();
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.tipsSeen();
        app.getSharedPreferences("key", 0).edit().putString("key", "12345").commit();
        // Registered under the contacts authority, so ContactsContract URIs reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        me = TestSupport.signIn("+15550400001");
        // Each user gets a record and a numbers/ entry from number to uid, which the matching
        // reads.
        String[][] users = {{me, "Ann", "Lee", "+15550400001"}, {"uidbob", "Bob", "Stone", "+15550400002"}, {"uidcy", "Cy", "Ray", "+15550400003"}};
        for (String[] u : users) {
            Map<String, Object> user = new HashMap<>();
            user.put("fname", u[1]);
            user.put("lname", u[2]);
            user.put("number", u[3]);
            TestSupport.put("users/" + u[0], user);
            TestSupport.put("numbers/" + u[3], u[0]);
        }
        // The signed-in user and uidbob are friends both ways; uidcy is registered but not a
        // friend.
        TestSupport.put("friends/" + me + "/id", "uidbob;");
        TestSupport.put("friends/uidbob/id", me + ";");
    }

    @Test
    public void contactsMatchedListedAndMessagedOrAdded() {
        rhome home = Robolectric.buildActivity(rhome.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(2).select();
        TestSupport.idle();
        home.findViewById(R.id.contacts).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The test grants the permission and reports it with request code 55, which opens the
        // contacts screen.
        home.onRequestPermissionsResult(55, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(contacts.class.getName(), open.getComponent().getClassName());

        TestSupport.put("requests/" + me + "/uiddan", "uiddan"); // stays when Cy is added from contacts
        ActivityController<contacts> c = Robolectric.buildActivity(contacts.class, open).setup();
        contacts screen = c.get();
        // Polls up to 50 idle rounds until the progress bar hides, so a slow match fails the
        // assertion below instead of hanging the test.
        for (int i = 0; i < 50 && screen.findViewById(R.id.pb).getVisibility() != View.GONE; i++) {
            TestSupport.idle();
        }
        assertEquals(View.GONE, screen.findViewById(R.id.pb).getVisibility());
        RecyclerView rv = screen.findViewById(R.id.rv);
        // Two rows: the third contact's number has no user at this point, and the signed-in user's
        // own number is not in the phone book.
        assertEquals(2, rv.getAdapter().getItemCount());
        String[][] rows = {{"Bob Stone", "15550400002", "uidbob"}, {"Cy Ray", "15550400003", "uidcy"}};
        for (int i = 0; i < 2; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.contact_number)).getText().toString());
            // A friend opens the chat at once. A non-friend first shows the confirmation dialog,
            // and only the positive button opens the chat.
            row.findViewById(R.id.inv).performClick();
            TestSupport.idle();
            if (i == 1) {
                AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Add as Friend and Message", shadowOf(ask).getTitle().toString());
                ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                TestSupport.idle();
            }
            Intent chat = shadowOf(screen).getNextStartedActivity();
            assertEquals(main.class.getName(), chat.getComponent().getClassName());
            assertEquals(rows[i][2], chat.getStringExtra("id"));
        }
        // Adding from contacts appends uidcy to the user's list and the user's id to uidcy's list.
        assertEquals("uidbob;uidcy;", TestSupport.value("friends/" + me + "/id"));
        assertEquals(me + ";", TestSupport.value("friends/uidcy/id"));
        assertEquals("uiddan", TestSupport.value("requests/" + me + "/uiddan"));

        // a new match and a renamed one reach no closed screen
        c.pause().stop().destroy();
        Map<String, Object> zed = new HashMap<>();
        zed.put("fname", "Zed");
        zed.put("lname", "Ash");
        zed.put("number", "+15550400009");
        TestSupport.put("users/uidzed", zed);
        TestSupport.put("numbers/+15550400009", "uidzed");
        TestSupport.put("users/uidcy/fname", "Cyrus");
        // The count stays 2 after the new match and the rename, so the destroyed screen stopped
        // listening.
        assertEquals(2, rv.getAdapter().getItemCount());
    }
}
