/*
 * Completes the exchange that KeyExchangeListener started, once key/skey has data. It reads the
 * remote user's stored exponent and decrypts it. It raises the shared base to that exponent modulo
 * the shared prime, writes the values to both users' mirrored nodes, and seeds the local prefs.
 */
package com.zaltelor.simpletexts.texts;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.math.BigInteger;

class SecretListener implements ValueEventListener {
    final KeyExchangeListener keyExchange;
    final BigInteger g;
    final BigInteger p;
    final String publicValue;

    SecretListener(KeyExchangeListener keyExchange, BigInteger g, BigInteger p, String publicValue) {
        this.keyExchange = keyExchange;
        this.g = g;
        this.p = p;
        this.publicValue = publicValue;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot skeySnapshot) {
        if (skeySnapshot.getValue() != null) {
            // Each user's skey entry is encrypted under the hash of the hash of that user's uid
            // string, matching hashedUid in encryption.setupKeyExchange, so the remote entry opens
            // with the remote uid.
            String key = "" + ("" + keyExchange.remoteUid.hashCode()).hashCode();
            String remoteStoredKey = "" + skeySnapshot.child(keyExchange.remoteUid).getValue();

            if (!remoteStoredKey.equals("null")) {
                // decrypt returns the exception message when it fails; only the text "pad block
                // corrupted" is screened out before parsing.
                if (!(("" + encryption.decrypt("" + key, remoteStoredKey))).equals("pad block corrupted")) {
                    int remoteKey = Integer.parseInt(encryption.decrypt("" + key, remoteStoredKey));

                    // X = g^remoteKey mod p; e.g. g=3, remoteKey=4, p=7 gives 81 mod 7 = 4.
                    BigInteger X = new BigInteger(String.valueOf(new BigInteger(g + "").pow(remoteKey)));
                    X = new BigInteger(String.valueOf(X.mod(new BigInteger(p + ""))));

                    final String output = X.toString();
                    // A and B are written crosswise: the own node gets A=publicValue, B=output and
                    // val, and the remote node gets B=publicValue and A=output, so
                    // KeyExchangeListener stores the same publicValue on either side.
                    keyExchange.database.getReference("key").child(encryption.currentUser.getUid()).child(keyExchange.remoteUid).child("A").setValue(publicValue);
                    keyExchange.database.getReference("key").child(encryption.currentUser.getUid()).child(keyExchange.remoteUid).child("B").setValue(output);
                    keyExchange.database.getReference("key").child(encryption.currentUser.getUid()).child(keyExchange.remoteUid).child("val").setValue("");
                    keyExchange.database.getReference("key").child(keyExchange.remoteUid).child(encryption.currentUser.getUid()).child("B").setValue(publicValue);
                    keyExchange.database.getReference("key").child(keyExchange.remoteUid).child(encryption.currentUser.getUid()).child("A").setValue(output);
                    if (!publicValue.equals("null"))
                        encryption.storeSeed(publicValue, keyExchange.prefs, keyExchange.remoteUid);
                }
            }
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }
}
