/*
 * Handles the "No" button of the accept-request dialog. It reads both ids from the
 * RequestUserListener it was built with and passes FirebaseChat.clearRequest the path signed-in
 * id, "/", requester id.
 */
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
        // Only this requester's entry under the signed-in user's requests is cleared.
        FirebaseChat.clearRequest(this.userListener.listener.uid + "/" + this.userListener.senderId);
    }
}
