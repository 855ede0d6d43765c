package com.zaltelor.simpletexts.texts;

import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

    /**
     * Second stage of unfriending, run with the other user's friend list.
     */
    class ConfirmUnfriendListener implements ValueEventListener{
        final UnfriendListener listener;
        ConfirmUnfriendListener(UnfriendListener listener) {
            this.listener = listener;
        }
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Cleanup and navigation happen only if the other user's list exists. Otherwise the
            // key, messages and typing entries stay and the profile remains open.
            if (dataSnapshot.e() != null) {
                String newFriends = dataSnapshot.e().toString();
                newFriends = newFriends.replace(listener.profile.currentUserId + ";", "");
                listener.friendsRef.a(listener.profile.otherUserId).a("id").a((Object) newFriends);
                // Key, message and typing data are stored under each user for the pair, so both
                // directions are removed.
                listener.keyRef.a(listener.profile.currentUserId).a(listener.profile.otherUserId).f();
                listener.keyRef.a(listener.profile.otherUserId).a(listener.profile.currentUserId).f();
                listener.messagesRef.a(listener.profile.currentUserId).a(listener.profile.otherUserId).f();
                listener.messagesRef.a(listener.profile.otherUserId).a(listener.profile.currentUserId).f();
                listener.typingRef.a(listener.profile.currentUserId).a(listener.profile.otherUserId).f();
                listener.typingRef.a(listener.profile.otherUserId).a(listener.profile.currentUserId).f();
                listener.profile.finish();
                listener.profile.startActivity(new Intent(listener.profile, rhome.class));
            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }
