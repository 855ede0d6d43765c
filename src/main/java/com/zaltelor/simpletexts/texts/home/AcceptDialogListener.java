package com.zaltelor.simpletexts.texts.home;

import android.content.DialogInterface;
import android.view.View;

import com.zaltelor.simpletexts.texts.FirebaseChat;
import com.zaltelor.simpletexts.texts.R;

class AcceptDialogListener implements DialogInterface.OnClickListener {
    final RequestUserListener userListener;

    AcceptDialogListener(RequestUserListener userListener) {
        this.userListener = userListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The signed-in user's id comes first and the requester's id second. The "new request"
        // label is hidden only when getActivity() is non-null.
        FirebaseChat.addFriend(this.userListener.listener.uid, this.userListener.senderId, this.userListener.listener.fragment.getActivity());
        if (userListener.listener.fragment.getActivity() != null)
            userListener.listener.fragment.getActivity().findViewById(R.id.newreqtv).setVisibility(View.GONE);
    }
}
