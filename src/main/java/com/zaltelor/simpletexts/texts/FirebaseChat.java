package com.zaltelor.simpletexts.texts;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import c.a.b.b.h.f_2;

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

    private static FirebaseDatabase database = FirebaseDatabase.b();

    public static void clearRequest(String data){
        FirebaseDatabase.b().a("requests").a(data).f();
    }

    public static void addFriend(String user, String data, Context con) {
        DatabaseReference userlist = database.a("friends");
        userlist.a(user).a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot) {
                if(dataSnapshot.e() != null){
                    userlist.a(user).a("id");
                    // Each friend list is one string of ids, each ending in ';'. Removing "data;"
                    // before appending keeps an id at most once: "a;b;" with data "b" gives "a;"
                    // and then "a;b;", not "a;b;b;".
                    userlist.a(user).a("id").a((Object) (( ""+dataSnapshot.a("id").e()).replace(data+";","")+data+";"));
                }else{
                    userlist.a(user).a("id");
                    userlist.a(user).a("id").a((Object) (data+";"));
                }

            }

            @Override
            public void a(DatabaseError databaseError) {

            }
        });

        userlist.a(data).a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot) {
                if(dataSnapshot.e() != null){
                    userlist.a(data).a("id");
                    // Same de-duplication in the other direction, so each user ends up in the
                    // other's list.
                    userlist.a(data).a("id").a((Object) (( ""+dataSnapshot.a("id").e()).replace(user+";","")+user+";"));
                }else{
                    userlist.a(data).a("id");
                    userlist.a(data).a("id").a((Object) (user+";"));
                }
                // The request of data under "requests/<user>/<data>" is cleared only from this
                // second listener, and it is cleared whichever branch ran.
                clearRequest(user + "/" + data);
            }

            @Override
            public void a(DatabaseError databaseError) {

            }
        });



        //For Encryption
        SharedPreferences sharedPref = con.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
        // Starts key exchange with the friend's id, using the value stored under "key" in the
        // private "key" preferences.
        encryption.setupKeyExchange(sharedPref.getString("key","") ,data , sharedPref);
    }


    public static void setUserField(String user, String name, String data) {
        database.a("users").a(name).a(data).a((Object) user);
    }

    public static void sendMessage(String name, String data, String datum, String datum1, int what, String pushnot, String chat, String token) {

        final String text = datum;
        // Only "pvt" chats go to "pmessages"; every other chat value goes to "messages". chat must
        // not be null.
        DatabaseReference account = database.a((chat.equals("pvt") ? "pmessages" : "messages"));
        DatabaseReference notification = database.a("notification");
        final DatabaseReference online = database.a("online");
        final DatabaseReference noNotif = database.a("nonotif");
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
        account.a(name).a(data).a(time).a(roomInfo).a(new MessageSendCallback(account, data, name, time, roomInfo, noNotif, online, what, chat, text, token, notification));
    }

    /**
     * Claims the lowercased display name in "usernames" and stores the profile under
     * "users/<uid>".
     */
    public static void registerUser(final String uid, String majorhobby, String minorhobby, String gender, String birthdate, String location, String displayname, final Context con) {
        final DatabaseReference userlist = database.a("users");
        final DatabaseReference names = database.a("usernames");
        // Names that differ only in case map to the same entry.
        final String userRegName = displayname.toLowerCase();
        final ChatRecord record = new ChatRecord(majorhobby, minorhobby, birthdate, gender, location, userRegName);
        names.a(userRegName).a(new ValueEventListener() {
            @Override
            public void a(DataSnapshot dataSnapshot) {
                if (dataSnapshot.e() != null && dataSnapshot.c()!= null) {
                    // If the name is already held by this uid, both records are rewritten. If
                    // another uid holds it, only a toast is shown and nothing is written.
                    if (uid.equals(dataSnapshot.a("id").e())) {
                        names.a(userRegName).a("id").a((Object) uid).a(new f_2() {
                            @Override
                            public void a(Exception e) {
                                Crashlytics.a(e.getLocalizedMessage());
                            }
                        });
                        userlist.a(uid).a(record).a(new f_2() {
                            @Override
                            public void a(Exception e) {
                                Crashlytics.a(e.getLocalizedMessage());
                            }
                        });
                    } else {
                        Toast.makeText(con, "Username Already Taken", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The name is free: it is claimed and the profile is written, with no failure
                    // handlers on these writes.
                    names.a(userRegName).a("id").a((Object) uid);
                    userlist.a(uid).a(record);
                }
            }

            @Override
            public void a(DatabaseError error) {
                Crashlytics.a(error.b());
            }
        });
    }
}
