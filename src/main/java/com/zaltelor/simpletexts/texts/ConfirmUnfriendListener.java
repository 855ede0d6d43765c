/*
 * Finishes an unfriend once the other user's friend list is read. It drops the current user from
 * that list and deletes the key, messages and typing entries under both orderings of the two ids.
 * It then closes the profile and opens rhome. It is registered only by UnfriendListener, whose
 * fields supply the ids and references.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

    class ConfirmUnfriendListener implements ValueEventListener{
        final UnfriendListener listener;
        ConfirmUnfriendListener(UnfriendListener listener) {
            this.listener = listener;
        }
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() != null) {
                String theirFriends = dataSnapshot.getValue().toString();
                // Ids are stored as semicolon-terminated entries, so for current id u1 the list
                // "u1;u2;" becomes "u2;".
                theirFriends = theirFriends.replace(listener.profile.currentUserId + ";", "");
                listener.friendsRef.child(listener.profile.otherUserId).child("id").setValue(theirFriends);
                // Chat data is keyed by both orderings of the two ids, so each pair is removed
                // twice.
                listener.keyRef.child(listener.profile.currentUserId).child(listener.profile.otherUserId).removeValue();
                listener.keyRef.child(listener.profile.otherUserId).child(listener.profile.currentUserId).removeValue();
                listener.messagesRef.child(listener.profile.currentUserId).child(listener.profile.otherUserId).removeValue();
                listener.messagesRef.child(listener.profile.otherUserId).child(listener.profile.currentUserId).removeValue();
                listener.typingRef.child(listener.profile.currentUserId).child(listener.profile.otherUserId).removeValue();
                listener.typingRef.child(listener.profile.otherUserId).child(listener.profile.currentUserId).removeValue();
                listener.profile.finish();
                listener.profile.startActivity(new Intent(listener.profile, rhome.class));
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }
