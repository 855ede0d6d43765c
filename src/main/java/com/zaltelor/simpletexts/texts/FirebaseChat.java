/*
 * Static helpers that write chat data to the Firebase Realtime Database: two-way friend lists,
 * single user fields, registration that checks the username, and the first stage of sending a
 * message. Most methods use the shared static database handle, while clearRequest fetches the
 * instance itself. The read-then-write steps run in single-value listener callbacks, so their
 * writes happen after the method returns and in no fixed order between listeners. sendMessage
 * stores only the sender's copy; the receiver's copy and any push entry are written later by
 * MessageSendCallback and the listeners it chains.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.model.ChatRecord;
import com.zaltelor.simpletexts.texts.model.RoomInfo;

public class FirebaseChat {

    /**
     * Fetched once when the class loads and used by every method here except clearRequest.
     */
    private static FirebaseDatabase database = FirebaseDatabase.getInstance();

    /**
     * requestPath may contain "/" to reach a nested child; addFriend passes "uid/friendId" to
     * delete requests/uid/friendId.
     */
    public static void clearRequest(String requestPath){
        FirebaseDatabase.getInstance().getReference("requests").child(requestPath).removeValue();
    }

    /**
     * Makes the friendship two-way: one listener rewrites uid's list to end in friendId, and the
     * other rewrites friendId's list to end in uid. The two reads are separate, so neither write
     * waits for the other, and the key-exchange call below runs before either has finished.
     */
    public static void addFriend(String uid, String friendId, Context con) {
        DatabaseReference friends = database.getReference("friends");
        friends.child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means the user has no friends node yet, so the list starts as just
                // the new id.
                if(dataSnapshot.getValue() != null){
                    // Each friend list is one string of ids, each ending in ';'. Removing "friendId;"
                    // before appending keeps an id at most once: "a;b;" with friendId "b" gives "a;"
                    // and then "a;b;", not "a;b;b;".
                    friends.child(uid).child("id").setValue(( ""+dataSnapshot.child("id").getValue()).replace(friendId+";","")+friendId+";");
                }else{
                    friends.child(uid).child("id").setValue(friendId+";");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        friends.child(friendId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null){
                    // The same rule in the other direction: a stored list "c;a;" with uid "a"
                    // becomes "c;" and then "c;a;" again.
                    friends.child(friendId).child("id").setValue(( ""+dataSnapshot.child("id").getValue()).replace(uid+";","")+uid+";");
                }else{
                    friends.child(friendId).child("id").setValue(uid+";");
                }
                // The request of friendId under "requests/<uid>/<friendId>" is cleared only from this
                // second listener, and it is cleared whichever branch ran.
                clearRequest(uid + "/" + friendId);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        //For Encryption
        SharedPreferences sharedPref = con.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        // Passes the stored "key" preference, or "" when none is saved, together with friendId and
        // the preferences object.
        encryption.setupKeyExchange(sharedPref.getString("key","") ,friendId , sharedPref);
    }


    /**
     * Overwrites users/uid/field with value, with no read first.
     */
    public static void setUserField(String value, String uid, String field) {
        database.getReference("users").child(uid).child(field).setValue(value);
    }

    public static void sendMessage(String senderId, String receiverId, String message, String reply, int type, String encrypted, String chatType, String tokenId) {

        // Only "pvt" chats go to "pmessages"; every other chat value goes to "messages". chatType must
        // not be null.
        DatabaseReference messageRef = database.getReference((chatType.equals("pvt") ? "pmessages" : "messages"));
        DatabaseReference notification = database.getReference("notification");
        final DatabaseReference online = database.getReference("online");
        final DatabaseReference noNotif = database.getReference("nonotif");
        // The current time in milliseconds, as a string, is the child key of this message in both
        // copies and is later stored as the notification time.
        String time = String.valueOf(System.currentTimeMillis());
        RoomInfo roomInfo;
        // An encrypted other than null or the literal "null" selects the constructors with a trailing
        // "" argument. reply must not be null; pass "" for none.
        if ((encrypted != null) && (!encrypted.equals("null"))) {
            if (reply.equals("")) {
                roomInfo = new RoomInfo("" + senderId, "" + receiverId, "SENT", "" + message, type, "");
            } else {
                roomInfo = new RoomInfo("" + senderId, "" + receiverId, "SENT", "" + message, "" + reply, type, "");
            }
        } else {
            if (reply.equals("")) {
                roomInfo = new RoomInfo("" + senderId, "" + receiverId, "SENT", "" + message, type);
            } else {
                roomInfo = new RoomInfo("" + senderId, "" + receiverId, "SENT", "" + message, "" + reply, type);
            }
        }
        // Writes only the sender's copy, under sender/receiver/time. The success listener carries
        // every argument on to the next stage; a failed write has no listener here, so nothing
        // further is written.
        messageRef.child(senderId).child(receiverId).child(time).setValue(roomInfo).addOnSuccessListener(new MessageSendCallback(messageRef, receiverId, senderId, time, roomInfo, noNotif, online, type, chatType, message, tokenId, notification));
    }

    /**
     * The username is lowercased first, so "Alice" and "alice" claim the same usernames node. A
     * free name is claimed and the record stored, a name whose id already equals uid is written
     * again, and any other owner gets a toast and no write.
     */
    public static void registerUser(final String uid, String firstName, String lastName, String gender, String email, String phoneNumber, String username, final Context con) {
        final DatabaseReference userlist = database.getReference("users");
        final DatabaseReference names = database.getReference("usernames");
        final String userRegName = username.toLowerCase();
        final ChatRecord record = new ChatRecord(firstName, lastName, email, gender, phoneNumber, userRegName);
        names.child(userRegName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && dataSnapshot.getKey()!= null) {
                    // A missing id child gives null here, so uid.equals fails and the name counts
                    // as taken.
                    if (uid.equals(dataSnapshot.child("id").getValue())) {
                        names.child(userRegName).child("id").setValue(uid).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Crashlytics.log(e.getLocalizedMessage());
                            }
                        });
                        userlist.child(uid).setValue(record).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Crashlytics.log(e.getLocalizedMessage());
                            }
                        });
                    } else {
                        Toast.makeText(con, "Username Already Taken", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // These writes for a free name have no failure listeners, unlike the branch
                    // above.
                    names.child(userRegName).child("id").setValue(uid);
                    userlist.child(uid).setValue(record);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Crashlytics.log(error.getMessage());
            }
        });
    }
}
