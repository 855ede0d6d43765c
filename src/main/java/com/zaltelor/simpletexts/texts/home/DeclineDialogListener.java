package com.zaltelor.simpletexts.texts.home;

import android.content.DialogInterface;

import com.zaltelor.simpletexts.texts.FirebaseChat;

class DeclineDialogListener implements DialogInterface.OnClickListener {
    final RequestUserListener userListener;

    DeclineDialogListener(RequestUserListener userListener) {
        this.userListener = userListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the signed-in user's id is passed here.
        FirebaseChat.clearRequest(this.userListener.listener.uid);
    }
}
