package com.zaltelor.simpletexts.texts.home;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Watches requests/<uid>. A pending sender id is resolved to its username and handed on to
 * RequestUserListener.
 */
class RequestsListener implements ValueEventListener {
    final SearchFragment fragment;
    final String uid;

    RequestsListener(SearchFragment fragment, String uid) {
        this.fragment = fragment;
        this.uid = uid;
    }

    @Override
    public void a(DataSnapshot dataSnapshot) {
        if (dataSnapshot.e() != null) {
            // The stored value is treated as one sender id.
            String l = "" + dataSnapshot.e();
            FirebaseDatabase.b().a("users").a(l).a("uname").a(new RequestUserListener(this, l));
        }
    }

    @Override
    public void a(DatabaseError databaseError) {

    }
}
