/*
 * Second step of the upload chain. Given the receiver's token, it sends a chat message whose text
 * is the uploaded file's name and shows a toast. It closes the sharing activity when the upload's
 * finish flag is 0.
 */
package com.zaltelor.simpletexts.texts.messaging;

import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.FirebaseChat;

class UploadSuccessListener implements ValueEventListener {
    final UploadListener listener;

    UploadSuccessListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // When no token is stored, nothing is sent, no toast appears and the activity stays open.
        if (dataSnapshot.getValue() != null) {
            String tokenId = "" + dataSnapshot.getValue();
            // Uses message type 1 and the marker "null", the same marker receive_message sets for
            // messages sent without a key. The file name is sent unencrypted.
            FirebaseChat.sendMessage("" + listener.senderId, "" + listener.receiverId, "" + listener.file.getName(), "", 1, "null", "", tokenId);
            Toast.makeText(listener.activity, "Uploaded", Toast.LENGTH_SHORT).show();
            if(listener.finishFlag==0) listener.activity.finish();
        }
    }

    /**
     * A cancelled read is ignored, which leaves the activity open.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
