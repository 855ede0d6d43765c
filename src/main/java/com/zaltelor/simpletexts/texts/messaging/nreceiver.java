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
        if (("" + intent.getAction()).equals("REPLY")) {
            Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
            if( remoteInput!=null){
                String  reply = ""+remoteInput.get("Reply");
                String to = null, from = null;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    from = "" + bundle.get("from");
                    to = "" + bundle.get("to");
                }
                NotificationManagerCompat.from(context.getApplicationContext()).cancel(from.hashCode());
                final String finalFrom = from;
                final String finalTo = to;
                final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("key", 0);
                if(!prefs.getString(""+from,"").equals(""))
                    reply = encryption.encrypt(prefs.getString(""+from,""),reply);
                FirebaseDatabase.b().a("typing").a(to).a(from).a((Object) 0);
                final String finalReply = reply;
                FirebaseDatabase.b().a("tokenid").a(from).a(new ValueEventListener() {
                    @Override
                    public void a(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.e() != null) {
                            String tokenId = "" + dataSnapshot.e();
                            boolean not_encrypted = !prefs.getString(finalFrom, "null").equals("null");
                            //SEND MESSAGE
                            FirebaseChat.sendMessage(finalTo, finalFrom, finalReply,
                                    "", 0, not_encrypted ? "" : "null", "", tokenId);
                        }
                    }

                    @Override
                    public void a(DatabaseError databaseError) {

                    }
                });
                FirebaseDatabase.b().a("online").a(to).a("lastseen").a((Object) (""+System.currentTimeMillis()));
                Toast.makeText(context,"Message Sent",Toast.LENGTH_SHORT).show();
            }

        }
    }
}
