/*
 * Runs after a file upload to Firebase Storage succeeds. It reads the receiver's token once from
 * tokenid/<receiverId> and passes itself to UploadSuccessListener, which reads these final fields
 * to send the message.
 */
package com.zaltelor.simpletexts.texts.messaging;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.UploadTask;

import java.io.File;

class UploadListener implements OnSuccessListener<UploadTask.TaskSnapshot> {
    final receive_message activity;
    final String receiverId;
    final String senderId;
    final File file;
    /**
     * A value of 0 closes the activity once the message is sent. receive_message passes 1 for
     * every file except the last one of a multiple share.
     */
    final int finishFlag;

    UploadListener(receive_message activity, String receiverId, String senderId, File file, int finishFlag) {
        this.activity =activity;
        this.receiverId = receiverId;
        this.senderId = senderId;
        this.file = file;
        this.finishFlag = finishFlag;
    }

    @Override
    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
        FirebaseDatabase.getInstance().getReference("tokenid").child(receiverId).addListenerForSingleValueEvent(new UploadSuccessListener(this));
    }
}
