/*
 * Receives the one-shot read of the user's stored skey value, then starts a second one-shot read
 * of key/<uid>/cd and hands both snapshots to KeyValueListener. That listener decides the local
 * key.
 */
package com.zaltelor.simpletexts.texts;

import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class KeyCheckListener implements ValueEventListener {
    final MainActivity mainActivity;
    final SharedPreferences keyPrefs;
    final FirebaseUser user;

    KeyCheckListener(MainActivity mainActivity, SharedPreferences keyPrefs, FirebaseUser user) {
        this.mainActivity = mainActivity;
        this.keyPrefs = keyPrefs;
        this.user = user;

    }

    @Override
    public void onDataChange(DataSnapshot skeySnapshot) {
        // The skey snapshot travels with the new listener so both reads can be used together once
        // the cd read returns.
        mainActivity.database.getReference("key").child(mainActivity.uid).child("cd").addListenerForSingleValueEvent(new KeyValueListener(this, skeySnapshot));

    }


    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
