package com.zaltelor.simpletexts.texts;

import android.content.Intent;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.Locale;

class KeyValueListener implements ValueEventListener {
    final DataSnapshot outerSnapshot;
    final KeyCheckListener checkListener;

    KeyValueListener(KeyCheckListener checkListener, DataSnapshot _outerSnapshot) {
        this.checkListener = checkListener;
        outerSnapshot = _outerSnapshot;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        String sakey;
        if (dataSnapshot.getValue() == null) {
            sakey = "ENCRYPTION_KEY_PLACEHOLDER";
            checkListener.mainActivity.database.getReference("key").child(checkListener.mainActivity.uid).child("cd").setValue("");
            String ralcahash = "" + ("" + checkListener.mainActivity.uid.hashCode()).hashCode();
            checkListener.mainActivity.database.getReference("key").child("skey").child(checkListener.mainActivity.uid).setValue(encryption.encrypt(ralcahash, encryption.decrypt("ENCRYPTION_KEY_PLACEHOLDER", "" + outerSnapshot.getValue())));
        } else {
            sakey = "" + ("" + checkListener.mainActivity.uid.hashCode()).hashCode();
        }
        String keyi;
        if (outerSnapshot.getValue() != null) {
            keyi = encryption.decrypt(sakey, "" + outerSnapshot.getValue());
        } else {
            // New three-digit key drawn from a secure random source
            keyi = String.format(Locale.ROOT, "%03d", new SecureRandom().nextInt(1000));
            checkListener.mainActivity.database.getReference("key").child("skey").child(checkListener.mainActivity.uid).setValue(encryption.encrypt("" + ("" + checkListener.mainActivity.uid.hashCode()).hashCode(), keyi));
        }
        checkListener.mainActivity.listenersReady = false;

        if (checkListener.preferences.edit().putString("key", keyi).commit()) {

            FirebaseUser user = checkListener.user;
            if (user != null) {
                MainActivity.enableUserNodes(user, checkListener.mainActivity.getApplicationContext());
            }
            checkListener.mainActivity.finish();
            checkListener.mainActivity.startActivity(new Intent(checkListener.mainActivity.getApplicationContext(), rhome.class));

        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
