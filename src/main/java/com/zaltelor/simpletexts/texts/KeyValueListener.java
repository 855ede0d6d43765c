/*
 * Finishes the key setup that KeyCheckListener starts. The cd snapshot selects the cipher key. The
 * stored skey is then either decrypted with it, or, if none exists, a new three-digit key is
 * created and stored encrypted. The key is committed to the key preferences, after which the
 * user's nodes are synced and the activity hands over to rhome.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.Locale;

class KeyValueListener implements ValueEventListener {
    final DataSnapshot skeySnapshot;
    final KeyCheckListener checkListener;

    KeyValueListener(KeyCheckListener checkListener, DataSnapshot skeySnapshot) {
        this.checkListener = checkListener;
        this.skeySnapshot = skeySnapshot;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        String cipherKey;
        // No cd marker means the stored skey is encrypted with the fixed literal key. It is
        // re-encrypted under the uid-derived key and cd is written. cipherKey stays the literal
        // key because skeySnapshot was read before this rewrite.
        if (dataSnapshot.getValue() == null) {
            cipherKey = "ENCRYPTION_KEY_PLACEHOLDER";
            checkListener.mainActivity.database.getReference("key").child(checkListener.mainActivity.uid).child("cd").setValue("");
            // The uid-derived key is the hashCode of the decimal text of uid.hashCode(). For
            // example, a uid hashing to 7 gives "7".hashCode() = 55, so the key text is "55".
            String hashedUid = "" + ("" + checkListener.mainActivity.uid.hashCode()).hashCode();
            checkListener.mainActivity.database.getReference("key").child("skey").child(checkListener.mainActivity.uid).setValue(encryption.encrypt(hashedUid, encryption.decrypt("ENCRYPTION_KEY_PLACEHOLDER", "" + skeySnapshot.getValue())));
        } else {
            // This is the same derived key as hashedUid, which matches a skey that has already
            // been converted.
            cipherKey = "" + ("" + checkListener.mainActivity.uid.hashCode()).hashCode();
        }
        String key;
        // With no stored skey, a new key is made and only its encrypted form is written to the
        // database.
        if (skeySnapshot.getValue() != null) {
            key = encryption.decrypt(cipherKey, "" + skeySnapshot.getValue());
        } else {
            // New three-digit key drawn from a secure random source
            key = String.format(Locale.ROOT, "%03d", new SecureRandom().nextInt(1000));
            checkListener.mainActivity.database.getReference("key").child("skey").child(checkListener.mainActivity.uid).setValue(encryption.encrypt("" + ("" + checkListener.mainActivity.uid.hashCode()).hashCode(), key));
        }
        // Cleared so that onStart, if it runs again, shows the login toasts instead of wiring
        // sign-in views.
        checkListener.mainActivity.listenersReady = false;

        // commit() writes synchronously and returns whether it succeeded. Sync and navigation
        // happen only on success; otherwise the activity stays as it is.
        if (checkListener.keyPrefs.edit().putString("key", key).commit()) {

            if (checkListener.user != null) {
                MainActivity.enableUserNodes(checkListener.user, checkListener.mainActivity.getApplicationContext());
            }
            checkListener.mainActivity.finish();
            checkListener.mainActivity.startActivity(new Intent(checkListener.mainActivity.getApplicationContext(), rhome.class));

        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
