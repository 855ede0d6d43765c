/*
 * Shows the signed-in user's friends in a RecyclerView. onCreate builds the adapter over
 * friendItems, a list this fragment owns and refills. onCreateView wires the view and then calls
 * loadFriends, which keeps a value listener on friends/<uid> until onDestroyView removes it. On
 * each change the listener splits the stored ';'-separated id string. For every id it may start a
 * key exchange, then reads users/<id> once and appends a row. The norequests2 placeholder is shown
 * whenever the list is hidden, and hidden whenever the list is shown.
 */
package com.zaltelor.simpletexts.texts.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.adapter.ReceivedFriendsAdapter;
import com.zaltelor.simpletexts.texts.encryption;
import com.zaltelor.simpletexts.texts.messaging.main;
import com.zaltelor.simpletexts.texts.model.EmptyRecord;
import com.zaltelor.simpletexts.texts.model.ReadStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FriendsFragment extends Fragment {

    /**
     * Assigned in onCreateView before loadFriends runs, because every database callback below
     * reaches the list and the placeholder through friendsList and v.
     */
    private RecyclerView friendsList;
    private View v;
    /**
     * The same list object is handed to the adapter in onCreate. The fragment mutates it in place
     * and then calls notifyDataSetChanged.
     */
    private final List<ReadStatus> friendItems = new ArrayList<>();
    private ReceivedFriendsAdapter adapter;
    /** The friends/<uid> listener loadFriends adds with the view, removed with it. */
    private DatabaseReference friendsRef;
    /**
     * Stays null when no user is signed in, so onDestroyView then has nothing to remove.
     */
    private ValueEventListener friendsListener;
    /**
     * Acts only when the clicked button's text equals "SEND MESSAGE". The button's tag, converted
     * with String.valueOf, becomes the "id" extra for the main activity.
     */
    private final View.OnClickListener message = view -> {
        Button button = (Button) view;
        if (button.getText().equals("SEND MESSAGE")) {
            Intent i = new Intent(getActivity(), main.class);
            i.putExtra("id", String.valueOf(view.getTag()));
            startActivity(i);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, before any view exists, so a recreated view reuses
        // this adapter and friendItems.
        adapter = new ReceivedFriendsAdapter(friendItems, message, getActivity());
    }

    /**
     * Attaches the persistent friends/<uid> listener. All filling of friendItems happens later, in
     * that listener's callbacks and in the single-value reads they start.
     */
    private void loadFriends() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference friends = database.getReference("friends");
        DatabaseReference users = database.getReference("users");
        // Nothing is loaded when FirebaseAuth.getInstance().getCurrentUser() is null.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            friendsListener = (friendsRef = friends.child(Objects.requireNonNull(FirebaseAuth.getInstance().getCurrentUser()).getUid())).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // An absent friends/<uid> node gives a null value and takes the last else
                    // branch: list hidden, placeholder shown.
                    if (dataSnapshot.getValue() != null) {
                        // Emptied at the start of every change, so the rows are rebuilt from the
                        // new id string.
                        friendItems.clear();
                        // If the snapshot cannot be mapped to EmptyRecord (the result is null),
                        // the inner else branch hides the list and shows the placeholder.
                        EmptyRecord emptyRecord = dataSnapshot.getValue(EmptyRecord.class);
                        if (emptyRecord != null) {
                            friendsList.setVisibility(View.VISIBLE);
                            if (getView() != null && getView().findViewById(R.id.norequests2) != null)
                                getView().findViewById(R.id.norequests2).setVisibility(View.GONE);
                            // friend ids are stored as one ';'-separated string
                            String idList = "" + dataSnapshot.child("id").getValue();
                            // Trimming keeps surrounding whitespace out of the first and last ids.
                            idList = ("" + idList).trim();
                            // With "a;b;" the split gives ["a","b"], because split drops trailing
                            // empty strings. With ";a" it gives ["","a"], and the empty entry is
                            // skipped by the check below.
                            String[] friendIds = idList.split(";");
                            for (String friendId : friendIds) {
                                // Ids are also skipped once the fragment has no activity, because
                                // the SharedPreferences lookup needs one.
                                if (getActivity() != null && !friendId.equals("")) {
                                    // The "key" preferences file holds this user's own key under
                                    // "key", defaulting to "", and one entry per friend id.
                                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("key", Context.MODE_PRIVATE);
                                    String storedKey = sharedPreferences.getString("key", "");
                                    // setupKeyExchange is called only when no entry exists under
                                    // this friend's id.
                                    if (sharedPreferences.getString(friendId, null) == null)
                                        encryption.setupKeyExchange(storedKey, friendId, sharedPreferences);
                                    // A one-shot read per friend id. Each result appends at most
                                    // one row when it arrives.
                                    users.child("" + friendId).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.getValue() != null) {
                                                // String concatenation turns a missing child into
                                                // the text "null", which the check below relies on.
                                                String fname = "" + dataSnapshot.child("fname").getValue();
                                                String lname = "" + dataSnapshot.child("lname").getValue();
                                                String name = fname + " " + lname;
                                                // Appending null to "" yields "null", so "null null"
                                                // means both name parts were missing. That entry is
                                                // skipped; the placeholder shows only while no friend
                                                // is listed.
                                                if (name.equals("null null")) {
                                                    if (friendItems.isEmpty()) {
                                                        friendsList.setVisibility(View.GONE);
                                                        v.findViewById(R.id.norequests2).setVisibility(View.VISIBLE);
                                                    }
                                                } else {
                                                    // Each row holds the display name, the literal
                                                    // "ACCEPT" and the friend id.
                                                    friendItems.add(new ReadStatus("" + name, "ACCEPT", "" + friendId));
                                                    adapter.notifyDataSetChanged();
                                                    v.findViewById(R.id.norequests2).setVisibility(View.GONE);
                                                    friendsList.setVisibility(View.VISIBLE);
                                                    // Scrolls back to the top after every appended row.
                                                    friendsList.scrollToPosition(0);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });
                                }
                            }
                        } else {
                            // Reached when the node exists but getValue(EmptyRecord.class)
                            // returned null.
                            friendsList.setVisibility(View.GONE);
                            if (getView() != null && getView().findViewById(R.id.norequests2) != null)
                                Objects.requireNonNull(getView()).findViewById(R.id.norequests2).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Reached when friends/<uid> has no value at all.
                        friendsList.setVisibility(View.GONE);
                        Objects.requireNonNull(getView()).findViewById(R.id.norequests2).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        // Runs right after the listener is attached. Rows only appear later, through the notify
        // call inside each lookup callback.
        adapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local variable shadows the field. It is copied into the field on the next line so
        // the asynchronous callbacks can find the placeholder.
        View v = inflater.inflate(R.layout.received_friends, container, false);
        this.v = v;
        // The placeholder starts hidden and is shown only once loadFriends finds no friends.
        v.findViewById(R.id.norequests2).setVisibility(View.GONE);
        friendsList = v.findViewById(R.id.friendslist);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        friendsList.setLayoutManager(llm);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        friendsList.setItemAnimator(itemAnimator);
        // Throws if the fragment has no activity at this point.
        DividerItemDecoration decoration = new DividerItemDecoration(Objects.requireNonNull(getActivity()), DividerItemDecoration.VERTICAL);
        friendsList.addItemDecoration(decoration);
        friendsList.setAdapter(adapter);
        // Runs after the adapter is attached, so callbacks that add rows update a RecyclerView
        // that is already wired.
        loadFriends();
        adapter.notifyDataSetChanged();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView adds a new friends listener, so removing it here keeps only one
        // attached per live view.
        if (friendsListener != null) friendsRef.removeEventListener(friendsListener);
    }
}
