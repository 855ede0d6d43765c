/*
 * Shows a list of contacts, each with a send-message button that leads to a chat with that
 * contact. Tapping the button reads the current user's friend list once from friends/<uid>/id in
 * the Firebase Realtime Database. If the contact's id is in that list, the chat activity main
 * opens with extras id and from="contacts". Otherwise a dialog offers to add the contact as a
 * friend; on Yes it calls FirebaseChat.addFriend and then opens the same chat. The nested
 * listeners reach the row's id and the adapter's context through a chain of held references:
 * dialog listener to check listener, check listener to click listener, click listener to adapter.
 */
package com.zaltelor.simpletexts.texts.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.FirebaseChat;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.messaging.main;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {

    /**
     * Each element is read by position: [0] name, [1] id, [2] number, so every array needs at
     * least three entries or binding that row throws.
     */
    private final List<String[]> contacts;
    /**
     * Used both to build the dialogs and to start the chat activity.
     */
    final Context context;

    public ContactsAdapter(List<String[]> contactList, Context context) {
        this.contacts = contactList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int pos) {
        // The row index comes from holder.getAdapterPosition(), not from the pos argument.
        int position = holder.getAdapterPosition();
        String name = contacts.get(position)[0];
        String id = contacts.get(position)[1];
        String number = contacts.get(position)[2];

        holder.nameText.setText(name);
        holder.numberText.setText(number);
        holder.messageButton.setText(R.string.send_message);
        holder.messageButton.setVisibility(View.VISIBLE);
        // A new listener is made on every bind so a recycled row carries the id of the contact it
        // now shows, not the one it showed before.
        holder.messageButton.setOnClickListener(new ContactClickListener(this, id));
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_row, parent, false);
        return new ContactViewHolder(inflatedView);
    }

    class ContactViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView numberText;
        final Button messageButton;

        ContactViewHolder(View view) {
            super(view);
            this.nameText = view.findViewById(R.id.contact_name);
            this.numberText = view.findViewById(R.id.contact_number);
            this.messageButton = view.findViewById(R.id.inv);
        }
    }

    class ContactClickListener implements View.OnClickListener {
        final ContactsAdapter adapter;
        final String id;

        ContactClickListener(ContactsAdapter adapter, String id) {
            this.adapter = adapter;
            this.id = id;
        }

        @Override
        public void onClick(View view) {
            // The single-value read fires once and then detaches, so later edits to the friend
            // list do not reopen the chat or the dialog.
            FirebaseDatabase.getInstance().getReference("friends")
                    .child("" + FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .child("id").addListenerForSingleValueEvent(new FriendCheckListener(this));
        }

        class FriendCheckListener implements ValueEventListener {
            final ContactClickListener clickListener;


            FriendCheckListener(ContactClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null value means no friend list is stored for this user at all; that case
                // skips the id check and goes straight to the fallback dialog.
                if (dataSnapshot.getValue() != null) {
                    // Each id in the list ends with ';', so ";" + list holds ";" + id + ";" only for
                    // a friend (id "12" does not match a stored "123;").
                    if ((";" + dataSnapshot.getValue()).contains(";" + clickListener.id + ";")) {
                        Intent intent = new Intent(clickListener.adapter.context, main.class);
                        intent.putExtra("id", clickListener.id);
                        intent.putExtra("from", "contacts");
                        // NEW_TASK together with CLEAR_TASK clears the existing task before the
                        // chat starts, so the chat becomes the task's root and Back does not
                        // return to the contact list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        clickListener.adapter.context.startActivity(intent);
                    } else {
                        // The ContextThemeWrapper applies the AlertDW style to the dialog without
                        // changing the adapter's context.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(clickListener.adapter.context, R.style.AlertDW));
                        builder.setTitle("Add as Friend and Message");
                        builder.setPositiveButton("Yes", new FriendDialogYesListener(this));
                        // A null listener on No just dismisses the dialog, so nothing is added and
                        // no chat opens.
                        builder.setNegativeButton("No", null);
                        builder.create().show();
                    }
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(clickListener.adapter.context, R.style.AlertDW));
                    builder.setTitle("Add as Friend and Message");
                    builder.setPositiveButton("Yes", new FriendDialogFallbackListener(this));
                    builder.setNegativeButton("No", null);
                    builder.create().show();

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            /**
             * Handles Yes when a friend list exists but lacks this id; clickListener here and
             * checkListener.clickListener are the same object, because onClick passes itself into
             * FriendCheckListener.
             */
            class FriendDialogYesListener implements DialogInterface.OnClickListener {
                final FriendCheckListener checkListener;

                FriendDialogYesListener(FriendCheckListener checkListener) {
                    this.checkListener = checkListener;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String uid = "" + FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // The friend is added first, and only then does the chat start, with the same
                    // extras and flags as the path for an existing friend.
                    FirebaseChat.addFriend(uid, clickListener.id, clickListener.adapter.context);
                    Intent intent = new Intent(checkListener.clickListener.adapter.context, main.class);
                    intent.putExtra("id", checkListener.clickListener.id);
                    intent.putExtra("from", "contacts");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    checkListener.clickListener.adapter.context.startActivity(intent);
                }
            }

            /**
             * Handles Yes when no friend list exists; its steps match FriendDialogYesListener
             * exactly: add the friend, then open the chat.
             */
            class FriendDialogFallbackListener implements DialogInterface.OnClickListener {

                final FriendCheckListener checkListener;

                FriendDialogFallbackListener(FriendCheckListener checkListener) {
                    this.checkListener = checkListener;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    String uid = "" + FirebaseAuth.getInstance().getCurrentUser().getUid();
                    FirebaseChat.addFriend(uid, clickListener.id, clickListener.adapter.context);
                    Intent intent = new Intent(checkListener.clickListener.adapter.context, main.class);
                    intent.putExtra("id", checkListener.clickListener.id);
                    intent.putExtra("from", "contacts");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    checkListener.clickListener.adapter.context.startActivity(intent);
                }
            }
        }
    }
}
