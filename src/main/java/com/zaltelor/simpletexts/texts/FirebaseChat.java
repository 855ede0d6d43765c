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

/**
 * Static helpers over one shared database instance, covering the "friends", "users", "usernames",
 * "requests", message and notification nodes.
 */
public class FirebaseChat {

    private static FirebaseDatabase database = FirebaseDatabase.getInstance();

    public static void clearRequest(String data){
        FirebaseDatabase.getInstance().getReference("requests").child(data).removeValue();
    }

    public static void addFriend(String user, String data, Context con) {
        DatabaseReference userlist = database.getReference("friends");
        userlist.child(user).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null){
                    // Each friend list is one string of ids, each ending in ';'. Removing "data;"
                    // before appending keeps an id at most once: "a;b;" with data "b" gives "a;"
                    // and then "a;b;", not "a;b;b;".
                    userlist.child(user).child("id").setValue(( ""+dataSnapshot.child("id").getValue()).replace(data+";","")+data+";");
                }else{
                    userlist.child(user).child("id").setValue(data+";");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        userlist.child(data).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue() != null){
                    // Same de-duplication in the other direction, so each user ends up in the
                    // other's list.
                    userlist.child(data).child("id").setValue(( ""+dataSnapshot.child("id").getValue()).replace(user+";","")+user+";");
                }else{
                    userlist.child(data).child("id").setValue(user+";");
                }
                // The request of data under "requests/<user>/<data>" is cleared only from this
                // second listener, and it is cleared whichever branch ran.
                clearRequest(user + "/" + data);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });



        //For Encryption
        SharedPreferences sharedPref = con.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        // Starts key exchange with the friend's id, using the value stored under "key" in the
        // private "key" preferences.
        encryption.setupKeyExchange(sharedPref.getString("key","") ,data , sharedPref);
    }


    public static void setUserField(String user, String name, String data) {
        database.getReference("users").child(name).child(data).setValue(user);
    }

    public static void sendMessage(String name, String data, String datum, String datum1, int what, String pushnot, String chat, String token) {

        final String text = datum;
        // Only "pvt" chats go to "pmessages"; every other chat value goes to "messages". chat must
        // not be null.
        DatabaseReference account = database.getReference((chat.equals("pvt") ? "pmessages" : "messages"));
        DatabaseReference notification = database.getReference("notification");
        final DatabaseReference online = database.getReference("online");
        final DatabaseReference noNotif = database.getReference("nonotif");
        // The send time in milliseconds, as a string, is the message's child key on both sides and
        // is also the notification's "time".
        String time = String.valueOf(System.currentTimeMillis());
        RoomInfo roomInfo;
        // A pushnot other than null or the literal "null" selects the constructors with a trailing
        // "" argument. datum1 must not be null; pass "" for none.
        if ((pushnot != null) && (!pushnot.equals("null"))) {
            if (datum1.equals("")) {
                roomInfo = new RoomInfo("" + name, "" + data, "SENT", "" + datum, what, "");
            } else {
                roomInfo = new RoomInfo("" + name, "" + data, "SENT", "" + datum, "" + datum1, what, "");
            }
        } else {
            if (datum1.equals("")) {
                roomInfo = new RoomInfo("" + name, "" + data, "SENT", "" + datum, what);
            } else {
                roomInfo = new RoomInfo("" + name, "" + data, "SENT", "" + datum, "" + datum1, what);
            }
        }
        // The first copy goes under sender/receiver. MessageSendCallback then writes the mirrored
        // copy and starts the notification checks.
        account.child(name).child(data).child(time).setValue(roomInfo).addOnSuccessListener(new MessageSendCallback(account, data, name, time, roomInfo, noNotif, online, what, chat, text, token, notification));
    }

    /**
     * Claims the lowercased display name in "usernames" and stores the profile under
     * "users/<uid>".
     */
    public static void registerUser(final String uid, String majorhobby, String minorhobby, String gender, String birthdate, String location, String displayname, final Context con) {
        final DatabaseReference userlist = database.getReference("users");
        final DatabaseReference names = database.getReference("usernames");
        // Names that differ only in case map to the same entry.
        final String userRegName = displayname.toLowerCase();
        final ChatRecord record = new ChatRecord(majorhobby, minorhobby, birthdate, gender, location, userRegName);
        names.child(userRegName).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null && dataSnapshot.getKey()!= null) {
                    // If the name is already held by this uid, both records are rewritten. If
                    // another uid holds it, only a toast is shown and nothing is written.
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
                    // The name is free: it is claimed and the profile is written, with no failure
                    // handlers on these writes.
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
