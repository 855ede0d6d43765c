/*
 * Receives the one-shot username read that RequestsListener starts for each pending request. When
 * a username exists, it replaces the fragment's requestDialog builder with a new themed builder,
 * names the requester in the message and shows the dialog. "Yes" goes to AcceptDialogListener and
 * "No" to DeclineDialogListener, and both are given this object so they can read senderId and
 * listener.uid. When the read finds no username, no dialog appears and the request is left in
 * place.
 */
package com.zaltelor.simpletexts.texts.home;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.R;

/**
 * Prompts to accept or decline a request. Here senderId is the requester's id, while listener.uid is
 * the signed-in user's id.
 */
class RequestUserListener implements ValueEventListener {
    final String senderId;
    final RequestsListener listener;

    RequestUserListener(RequestsListener listener, String senderId) {
        this.listener = listener;
        this.senderId = senderId;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.getValue() != null) {
            // Each request gets a fresh builder. Several requests arriving together each show
            // their own dialog.
            listener.fragment.requestDialog = null;
            listener.fragment.requestDialog = new AlertDialog.Builder(new ContextThemeWrapper(listener.fragment.getActivity(), R.style.AlertDW));
            listener.fragment.requestDialog.setTitle("Accept Request?");
            listener.fragment.requestDialog.setMessage("Do you want to accept request of " + dataSnapshot.getValue() + "?");
            listener.fragment.requestDialog.setPositiveButton("Yes", new AcceptDialogListener(this));
            listener.fragment.requestDialog.setNegativeButton("No", new DeclineDialogListener(this));
            listener.fragment.requestDialog.create().show();
        }
    }

    /**
     * A failed username read shows nothing.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {

    }
}
