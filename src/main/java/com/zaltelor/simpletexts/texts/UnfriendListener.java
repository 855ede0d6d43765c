/*
 * Starts an unfriend from the profile screen. Once the current user's friend list arrives, it
 * writes the list back without the other user. It then reads the other user's list and hands on to
 * ConfirmUnfriendListener, passing itself so that class reuses the screen and the four database
 * references held here.
 */
package com.zaltelor.simpletexts.texts;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

    class UnfriendListener implements ValueEventListener {
        final view_profile profile;
        final DatabaseReference friendsRef;
        final DatabaseReference keyRef;
        final DatabaseReference messagesRef;
        final DatabaseReference typingRef;
        UnfriendListener(view_profile profile,
                         DatabaseReference friendsRef,
                         DatabaseReference keyRef,
                         DatabaseReference messagesRef,
                         DatabaseReference typingRef) {
            this.profile = profile;
            this.friendsRef = friendsRef;
            this.keyRef = keyRef;
            this.messagesRef = messagesRef;
            this.typingRef = typingRef;
        }
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                String myFriends = dataSnapshot.getValue().toString();
                // Removes the other id together with its ';' terminator, so with other id u2 the
                // list "u1;u2;" becomes "u1;".
                myFriends = myFriends.replace(profile.otherUserId + ";", "");
                friendsRef.child(profile.currentUserId).child("id").setValue(myFriends);
                // With no stored list for the current user this chain never starts, so nothing
                // else is changed or removed.
                friendsRef.child(profile.otherUserId).child("id").addListenerForSingleValueEvent(new ConfirmUnfriendListener(this));
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }
