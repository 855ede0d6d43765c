/*
 * Settings screen. onCreate applies the theme saved in the "session" preferences, inflates the
 * layout and routes clicks from six views to onClick. Those clicks open the profile, privacy and
 * about screens, or show or hide the delete-confirmation frame. On confirm, they delete the
 * signed-in user's data from several database roots and from storage, clear the session, sign out
 * and return to MainActivity. onResume and onPause report the user as online or offline through
 * rhome.setOnlineStatus.
 */
package com.zaltelor.simpletexts.texts.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.zaltelor.simpletexts.texts.MainActivity;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.rhome;

public class settings extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate from the signed-in user and used for online-status updates; the delete
     * branch reads its own uid at click time.
     */
    private String userId;
    private FirebaseDatabase database = FirebaseDatabase.getInstance();

    @Override
    public void onClick(View view) {
        // Every case returns except profile, which is last and falls out of the switch.
        switch (view.getId()) {
            case R.id.about_cl:
                startActivity(new Intent(getApplicationContext(), about.class));
                return;

            case R.id.delete_confirm:
                // Without a signed-in user there is no uid to key the deletions by, so the click
                // does nothing.
                if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                    return;
                }
                String userId = "" + FirebaseAuth.getInstance().getCurrentUser().getUid();

                // Each of these roots holds a child keyed by the uid, except usernames, which is
                // keyed by the user's uname and so needs the users lookup below.
                DatabaseReference friends = database.getReference("friends");
                DatabaseReference friendsTable = database.getReference("friendstable");
                DatabaseReference token = database.getReference("tokenid");
                DatabaseReference lastseen = database.getReference("lastseen");
                DatabaseReference messages = database.getReference("messages");
                DatabaseReference usernames = database.getReference("usernames");

                DatabaseReference db = database.getReference("users");
                DatabaseReference thisUser = db.child(userId);

                // The usernames entry is keyed by this user's uname, so it can only be handled
                // once that snapshot arrives; the user node is removed only after it is read.
                thisUser.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Concatenating with "" gives the text "null" when uname is absent, and
                        // that key is what gets removed.
                        String username = "" + dataSnapshot.child("uname").getValue();
                        usernames.child(username).removeValue();
                        thisUser.removeValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

                // Entries keyed directly by the uid need no read and are removed at once.
                token.child(userId).removeValue();
                lastseen.child(userId).removeValue();

                // FriendsTableListener removes this uid from other users' SENT and RECEIVED lists
                // and deletes this user's friendstable entry.
                friendsTable.child(userId).addListenerForSingleValueEvent(
                        new FriendsTableListener(this,
                                friendsTable,
                                userId));

                // FriendIdListener strips this uid from each listed friend's list at
                // friends/<id>/id and removes this user's node.
                friends.child(userId).child("id").addListenerForSingleValueEvent(
                        new FriendIdListener(this,
                                friends,
                                userId));

                // Each child key under this user's messages node names another party, whose entry
                // messages/<key>/<uid> is removed too. Example: if messages/u1 has children u2 and
                // u3, the removals are messages/u2/u1, messages/u3/u1 and then messages/u1.
                messages.child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // With no messages node the loop is skipped, but messages/<uid> is still
                        // removed.
                        if (dataSnapshot.getValue() != null) {
                            for (DataSnapshot chat : dataSnapshot.getChildren()) {
                                if (chat.getKey() != null) {
                                    //Deleting your userId from all the messages
                                    //  with other people
                                    messages.child(chat.getKey()).child(userId).removeValue();
                                }
                            }
                        }
                        //Deleting all messages with all your friends
                        messages.child(userId).removeValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // This runs right after the listeners are handed over, before any of their
                // callbacks have delivered data.
                FirebaseStorage.getInstance()
                        .getReference("pimg")
                        .child(userId)
                        .delete()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {

                            }
                        });
                // Clearing "session" also resets the stored theme, and signOut runs before
                // MainActivity starts, so it opens with no signed-in user.
                Intent mainIntent = new Intent(this, MainActivity.class);
                getApplicationContext().getSharedPreferences("session", MODE_PRIVATE).edit().clear().apply();
                FirebaseAuth.getInstance().signOut();
                startActivity(mainIntent);
                finish();

                // Same two-sided cleanup as for messages, applied to pmessages; it is registered
                // after finish() and uses the local userId captured before sign-out.
                database.getReference("pmessages").child(userId).addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    for (DataSnapshot chat : dataSnapshot.getChildren()) {
                                        if (chat.getKey() != null) {
                                            //Deleting your userId from all the messages
                                            //  with other people
                                            database.getReference("pmessages").child(chat.getKey()).child(userId).removeValue();
                                        }
                                    }
                                }
                                database.getReference(("pmessages")).child(userId).removeValue();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        }
                );

                return;

            case R.id.delete_no:
                // Hides the confirmation frame that delt shows, leaving the account untouched.
                findViewById(R.id.deleteframe)
                        .setVisibility(View.GONE);
                return;

            case R.id.delt:
                findViewById(R.id.deleteframe)
                        .setVisibility(View.VISIBLE);
                return;

            case R.id.privacy_cl:
                startActivity(new Intent(getApplicationContext(), privacy.class));
                return;

            case R.id.profile:

                startActivity(new Intent(getApplicationContext(), profile.class));
        }
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId =
                    FirebaseAuth.getInstance().getCurrentUser().getUid();

        } else {
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        rhome.setOnlineStatus("ONLINE", userId);

        // Read before setContentView because setTheme must be applied before the layout is
        // inflated; any value other than "dark", including the default "white", selects AppTheme.
        String theme = getApplicationContext()
                .getSharedPreferences("session", MODE_PRIVATE)
                .getString("theme", "white");

        if (theme.equals("dark")) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.settings);

        // The generic findViewById infers the Toolbar type that setSupportActionBar needs.
        setSupportActionBar(findViewById(R.id.tlbar));

        // All six clickable views share this activity as listener, and onClick tells them apart by
        // id.
        findViewById(R.id.profile).setOnClickListener(this);
        findViewById(R.id.privacy_cl).setOnClickListener(this);
        findViewById(R.id.about_cl).setOnClickListener(this);

        findViewById(R.id.delt).setOnClickListener(this);
        findViewById(R.id.delete_no).setOnClickListener(this);
        findViewById(R.id.delete_confirm).setOnClickListener(this);


    }


    @Override
    protected void onPause() {
        super.onPause();
        // Marks the user offline whenever the screen leaves the foreground; onResume sets the
        // status back to online.
        rhome.setOnlineStatus("OFFLINE", userId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        rhome.setOnlineStatus("ONLINE", userId);

    }
}
