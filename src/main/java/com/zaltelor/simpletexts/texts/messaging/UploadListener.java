package com.zaltelor.simpletexts.texts.messaging;

import c.a.b.b.h.g_2;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.k0;

import java.io.File;

class UploadListener implements g_2<k0.b_2> {
    final receive_message activity;
    final String receiverId;
    final String senderId;
    final File file;
    final int finishFlag;

    UploadListener(receive_message activity, String receiverId, String senderId, File file, int finishFlag) {
        this.activity =activity;
        this.receiverId = receiverId;
        this.senderId = senderId;
        this.file = file;
        this.finishFlag = finishFlag;
    }

    @Override
    public void a(k0.b_2 taskSnapshot) {
        FirebaseDatabase.b().a("tokenid").a(receiverId).a(new UploadSuccessListener(this));
    }
}
