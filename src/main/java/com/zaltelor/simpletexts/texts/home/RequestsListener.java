package com.zaltelor.simpletexts.texts.home;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Watches requests/<uid>, one child per sender. Each pending sender id is resolved to its username
 * and handed on to RequestUserListener.
 */
class RequestsListener implements ChildEventListener {
    final SearchFragment fragment;
    final String uid;

    RequestsListener(SearchFragment fragment, String uid) {
        this.fragment = fragment;
        this.uid = uid;
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousKey) {
        if (dataSnapshot.getValue() != null) {
            // The stored value is the sender id.
            String senderId = "" + dataSnapshot.getValue();
            FirebaseDatabase.getInstance().getReference("users").child(senderId).child("uname").addListenerForSingleValueEvent(new RequestUserListener(this, senderId));
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousKey) {

    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousKey) {

    }

    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
