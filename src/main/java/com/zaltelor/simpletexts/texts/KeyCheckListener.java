package com.zaltelor.simpletexts.texts;

import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class KeyCheckListener implements ValueEventListener {
    final MainActivity mainActivity;
    final SharedPreferences preferences;
    final FirebaseUser user;

    KeyCheckListener(MainActivity mainActivity, SharedPreferences keyPreference, FirebaseUser currentuser) {
        this.mainActivity = mainActivity;
        this.preferences = keyPreference;
        this.user = currentuser;

    }

    @Override
    public void onDataChange(DataSnapshot key_snapshot) {
        mainActivity.database.getReference("key").child(mainActivity.uid).child("cd").addListenerForSingleValueEvent(new KeyValueListener(this, key_snapshot));

    }


    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
