/*
 * Handles the inline reply typed into a message notification. For the "REPLY" action it reads the
 * typed text, removes the notification, encrypts the text when a key is stored for the peer and
 * resets the typing entry. It then looks up the peer's token and sends the reply with to as the
 * sender and from as the receiver. The lastseen write and the toast happen straight away, before
 * the token lookup returns.
 */
package com.zaltelor.simpletexts.texts.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.FirebaseChat;
import com.zaltelor.simpletexts.texts.encryption;

public class nreceiver extends BroadcastReceiver {
    public void onReceive(final Context context, Intent intent) {
        // Concatenating with "" turns a null action into the text "null", so equals cannot throw
        // here.
        if (("" + intent.getAction()).equals("REPLY")) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if( remoteInput!=null){
                // The text is read from the RemoteInput result key "Reply", so the notification
                // action has to be built with that same key.
                String  reply = ""+remoteInput.get("Reply");
                String to = null, from = null;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    from = "" + bundle.get("from");
                    to = "" + bundle.get("to");
                }
                // cancel uses from.hashCode() as the notification id, so the notification must
                // have been posted under that same id for it to be removed.
                NotificationManagerCompat.from(context.getApplicationContext()).cancel(from.hashCode());
                final String finalFrom = from;
                final String finalTo = to;
                final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
                // Encryption happens only when a non-empty key is stored under the peer's id in
                // the "key" preferences; otherwise the reply is sent as typed.
                if(!prefs.getString(""+from,"").equals(""))
                    reply = encryption.encrypt(prefs.getString(""+from,""),reply);
                FirebaseDatabase.getInstance().getReference("typing").child(to).child(from).setValue(0);
                final String finalReply = reply;
                FirebaseDatabase.getInstance().getReference("tokenid").child(from).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() != null) {
                            String tokenId = "" + dataSnapshot.getValue();
                            // The marker is chosen in a separate check: "" when any key string is
                            // stored for the peer, "null" when none is.
                            boolean hasKey = !prefs.getString(finalFrom, "null").equals("null");
                            //SEND MESSAGE
                            FirebaseChat.sendMessage(finalTo, finalFrom, finalReply,
                                    "", 0, hasKey ? "" : "null", "", tokenId);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                // The reply counts as activity, so to's lastseen is set to the current time in
                // milliseconds, stored as a string. The toast appears here whether or not the
                // token lookup later finds a token.
                FirebaseDatabase.getInstance().getReference("online").child(to).child("lastseen").setValue(""+System.currentTimeMillis());
                Toast.makeText(context,"Message Sent",Toast.LENGTH_SHORT).show();
            }

        }
    }
}
