/*
 * Runs the key exchange with one contact on key/<own uid>/<remote uid>. An empty node gets a new
 * prime pair written to both users' mirrored paths. A node holding only that pair has the own
 * exponent applied to it, and SecretListener on key/skey then waits for the remote exponent. A
 * node holding more children yields a seed through encryption.storeSeed. Branches that fall
 * through end in encryption.setupKeyExchange, which registers another instance of this listener.
 */
package com.zaltelor.simpletexts.texts;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.math.BigInteger;
import java.security.SecureRandom;

final class KeyExchangeListener implements ValueEventListener {
    final FirebaseDatabase database;
    final String remoteUid;
    final String ownKey;
    final SharedPreferences prefs;

    KeyExchangeListener(FirebaseDatabase database, String remoteUid, String ownKey, SharedPreferences prefs) {
        this.database = database;
        this.remoteUid = remoteUid;
        this.ownKey = ownKey;
        this.prefs = prefs;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        String key;
        if (dataSnapshot.getValue() == null) {
            SecureRandom secureRandom = new SecureRandom();
            // P is the modulus and G the base; G is stored under the child name "q", and the
            // readers below fetch it from "q".
            BigInteger P = BigInteger.probablePrime(384, secureRandom);
            BigInteger G = BigInteger.probablePrime(8, secureRandom);
            database.getReference("key").child(encryption.currentUser.getUid()).child(remoteUid).child("p").setValue(P.toString());
            database.getReference("key").child(encryption.currentUser.getUid()).child(remoteUid).child("q").setValue(G.toString());
            database.getReference("key").child(remoteUid).child(encryption.currentUser.getUid()).child("p").setValue(P.toString());
            database.getReference("key").child(remoteUid).child(encryption.currentUser.getUid()).child("q").setValue(G.toString());
            key = ownKey;
        } else {
            // Exactly two children means only p and q exist, with no A, B or val written yet; the
            // own exponent is applied only when ownKey is non-empty and does not start with "pad".
            if (dataSnapshot.getChildrenCount() == 2L) {
                if (!ownKey.equals("")) {
                    if (ownKey.startsWith("pad")) {
                        prefs.edit().remove("key").apply();
                        return;
                    }

                    BigInteger P = new BigInteger("" + dataSnapshot.child("p").getValue());
                    BigInteger G = new BigInteger("" + dataSnapshot.child("q").getValue());
                    int X = Integer.parseInt(ownKey);

                    // Y = G^X mod P, e.g. G=3, X=4, P=7 gives 81 mod 7 = 4; the full power is
                    // built before it is reduced.
                    BigInteger Y = new BigInteger(G.toString()).pow(X);
                    Y = new BigInteger(Y.toString()).mod(new BigInteger(P.toString()));
                    String publicValue = Y.toString();

                    database.getReference("key").child("skey").addValueEventListener(new SecretListener(KeyExchangeListener.this, G, P, publicValue));
                    return;
                }
            } else if (ownKey.startsWith("pad")) {
                prefs.edit().remove("key").apply();
            } else if (!ownKey.equals("")) {
                // A missing child concatenates to the text "null", which is what the checks below
                // compare against.
                String givenVal = "" + dataSnapshot.child("val").getValue();
                String secretA = "" + dataSnapshot.child("A").getValue();
                String secretB = "" + dataSnapshot.child("B").getValue();
                // SecretListener writes val only on the caller's own node, setting A there and B
                // on the remote node to its publicValue. Taking B when val is absent and A when it
                // is present therefore stores the same string on both sides.
                if (givenVal.equals("null")) {
                    if (!secretB.equals("null")) {
                        encryption.storeSeed(secretB, prefs, remoteUid);
                    }
                    return;
                } else {
                    if (!secretA.equals("null")) {
                        encryption.storeSeed(secretA, prefs, remoteUid);
                    }
                    return;
                }
            }
            // Reached when ownKey is empty, or after a "pad" key was removed; the key then comes
            // from prefs.
            key = prefs.getString("key", "");
        }

        encryption.setupKeyExchange(key, remoteUid, prefs);
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }
}
