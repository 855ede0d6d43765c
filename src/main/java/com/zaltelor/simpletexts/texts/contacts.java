/*
 * Lists app users found among the device's contacts. On a background thread it reads every
 * contact's phone numbers, strips them to digits and keys them to the contact name, then listens
 * on the database node numbers, whose entries map a number to a uid. Numbers that overlap are
 * matched, and each matched uid gets a listener on users/<uid>. Each profile that arrives becomes
 * a name, uid and number row in a list kept sorted by name and shown through ContactsAdapter. The
 * listeners are removed in onDestroy.
 */
package com.zaltelor.simpletexts.texts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.adapter.ContactsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class contacts extends AppCompatActivity {

    ContactsAdapter adapter;

    /**
     * phoneNames maps a digits-only local number to its contact name; remoteNumbers maps a
     * database number key to its stored value, which is used as a uid.
     */
    Map<String, String> phoneNames = new HashMap<>();
    Map<String, String> remoteNumbers = new HashMap<>();

    List<String> matchedUids = new ArrayList<>();

    /**
     * displayNames blocks a second row with the same full name; entries is the list the adapter
     * shows, with each row as {name, uid, number}.
     */
    List<String> displayNames = new ArrayList<>();
    List<String[]> entries = new ArrayList<>();
    /** The listeners on numbers and on each matched users/<uid>, removed in onDestroy. */
    private ValueEventListener numbersListener;
    private final Map<String, ValueEventListener> userListeners = new HashMap<>();

    /**
     * Adds one users/<uid> listener per new uid; rows are added from its callback, which runs
     * again whenever that profile changes.
     */
    private void loadUsers(List<String> uids) {
        for (final String uid : uids) {
            // A user already watched keeps its one listener.
            if (userListeners.containsKey(uid)) continue;
            userListeners.put(uid, FirebaseDatabase.getInstance().getReference("users").child(uid).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        // The signed-in user is never listed, even when their own number is among
                        // the contacts.
                        if (!uid.equals("" + FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                            String name = dataSnapshot.child("fname").getValue().toString() + " " + dataSnapshot.child("lname").getValue().toString();
                            if (!displayNames.contains(name)) {
                                if (!name.trim().equals("")) {
                                    // Keeps digits only, e.g. "+1 555-123 4567" becomes
                                    // "15551234567"; the first replace removes whitespace and the
                                    // second drops every remaining non-digit.
                                    String number = dataSnapshot.child("number").getValue().toString().replaceAll("\\s(?=[0-9])|(?<=\\s)\\s+", "").replaceAll("[\\D]", "");
                                    entries.add(new String[]{name, uid, number});
                                    displayNames.add(name);
                                    // List.sort needs API level 24; older devices use
                                    // Collections.sort with the same case-insensitive order by
                                    // name.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        entries.sort(new Comparator<String[]>() {
                                            @Override
                                            public int compare(String[] first, String[] second) {
                                                return first[0].toLowerCase().compareTo(second[0].toLowerCase());
                                            }
                                        });
                                    } else {
                                        Collections.sort(entries, new Comparator<String[]>() {
                                            @Override
                                            public int compare(String[] first, String[] second) {
                                                return first[0].toLowerCase().compareTo(second[0].toLowerCase());
                                            }
                                        });
                                    }
                                    // The progress bar is hidden as soon as the first row appears.
                                    findViewById(R.id.pb).setVisibility(View.GONE);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            }));
        }
    }

    private void matchNumbers(Map<String, String> localNumbers, Map<String, String> cloudNumbers) {
        // Cleared first because this runs on every change to numbers.
        matchedUids.clear();
        for (String local : localNumbers.keySet()) {
            for (String cloud : cloudNumbers.keySet()) {
                // Numbers match when either contains the other, e.g. local "15551234567" and cloud
                // "5551234567", and both must be longer than five digits. A uid matched by several
                // numbers is added more than once, and loadUsers skips the repeats.
                if ((local.contains(cloud) || cloud.contains(local)) && cloud.length() > 5 && local.length() > 5)
                    matchedUids.add("" + cloudNumbers.get(cloud));
            }
        }
        loadUsers(matchedUids);
    }

    private static Map<String, String> sortByValue(Map<String, String> map) {
        // Sorts the entries by lowercased value and copies them into a LinkedHashMap so iteration
        // keeps that order; Collections.sort is stable, so entries with equal values keep their
        // prior order.
        List<Map.Entry<String, String>> list = new LinkedList<>(map.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1,
                               Map.Entry<String, String> o2) {
                return (o1.getValue().toLowerCase()).compareTo(o2.getValue().toLowerCase());
            }
        });

        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private void loadContacts() {
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        // With no contacts, or a null cursor, fetchNumbers is not called and the progress bar
        // stays visible.
        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur != null && cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, null);
                    while (pCur != null && pCur.moveToNext()) {
                        String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                        phoneNo = phoneNo.replaceAll("\\s(?=[0-9])|(?<=\\s)\\s+", "").replaceAll("[\\D]", "");
                        // Keyed by number, so a number shared by two contacts keeps the name of
                        // the contact read later.
                        phoneNames.put(phoneNo, name);
                    }
                    pCur.close();
                }
            }
            fetchNumbers();
        }
        if (cur != null) {
            cur.close();
        }
    }

    private void fetchNumbers() {
        // phoneNames is complete here, because loadContacts calls this only after its loop.
        phoneNames = sortByValue(phoneNames);
        numbersListener = FirebaseDatabase.getInstance().getReference("numbers").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot dss : dataSnapshot.getChildren()) {
                        // Each child's key is a number and its value is the uid it belongs to.
                        remoteNumbers.put(dss.getKey(), "" + dss.getValue());
                        remoteNumbers = sortByValue(remoteNumbers);
                    }
                    matchNumbers(phoneNames, remoteNumbers);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read hides the progress bar so the screen does not keep spinning.
                findViewById(R.id.pb).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView to apply; any stored value other than "dark"
        // selects AppTheme.
        String theme = "" + getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE).getString("theme", "white");
        if (theme.equals("dark"))
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.contacts);
        RecyclerView rv = findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // The adapter holds the entries list itself, so rows added later show after
        // notifyDataSetChanged.
        adapter = new ContactsAdapter(entries, contacts.this);
        rv.setLayoutManager(llm);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rv.setAdapter(adapter);
        // The contact queries run off the main thread; Firebase delivers listener callbacks on the
        // main thread, and that is where entries and the adapter are changed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each listener is removed from the same reference it was added to; the user listeners are
        // keyed by uid for this.
        if (numbersListener != null) FirebaseDatabase.getInstance().getReference("numbers").removeEventListener(numbersListener);
        for (String uid : userListeners.keySet()) FirebaseDatabase.getInstance().getReference("users").child(uid).removeEventListener(userListeners.get(uid));
    }
}
