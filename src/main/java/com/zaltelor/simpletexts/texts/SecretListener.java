package com.zaltelor.simpletexts.texts;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.math.BigInteger;

class SecretListener implements ValueEventListener {
    final KeyExchangeListener keyExchange;
    final BigInteger q;
    final BigInteger p;
    final String secret;

    SecretListener(KeyExchangeListener keyExchangeListener, BigInteger finalG, BigInteger finalP, String mOutput) {
        this.keyExchange = keyExchangeListener;
        this.q = finalG;
        this.p = finalP;
        this.secret = mOutput;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot1) {
        if (dataSnapshot1.getValue() != null) {
            String key = "" + ("" + keyExchange.remoteUid.hashCode()).hashCode();
            String dbMessage = "" + dataSnapshot1.child(keyExchange.remoteUid).getValue();

            if (!dbMessage.equals("null")) {
                if (!(("" + encryption.decrypt("" + key, dbMessage))).equals("pad block corrupted")) {
                    int ans = Integer.parseInt(encryption.decrypt("" + key, dbMessage));

                    BigInteger X = new BigInteger(String.valueOf(new BigInteger(q + "").pow(ans)));
                    X = new BigInteger(String.valueOf(X.mod(new BigInteger(p + ""))));

                    final String output = X.toString();
                    keyExchange.database.getReference("key").child(encryption.currentUser.getUid()).child(keyExchange.remoteUid).child("A").setValue(secret);
                    keyExchange.database.getReference("key").child(encryption.currentUser.getUid()).child(keyExchange.remoteUid).child("B").setValue(output);
                    keyExchange.database.getReference("key").child(encryption.currentUser.getUid()).child(keyExchange.remoteUid).child("val").setValue("");
                    keyExchange.database.getReference("key").child(keyExchange.remoteUid).child(encryption.currentUser.getUid()).child("B").setValue(secret);
                    keyExchange.database.getReference("key").child(keyExchange.remoteUid).child(encryption.currentUser.getUid()).child("A").setValue(output);
                    if (!secret.equals("null"))
                        encryption.storeSeed(secret, keyExchange.prefs, keyExchange.remoteUid);
                }
            }
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }
}
