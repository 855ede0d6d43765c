/*
 * Keeps the home list in step with each friend's newest message under messages/<own id>/<friend
 * id>. One listener instance is shared by every friend query. onChildAdded checks the message,
 * marks it received and keys it by the other participant, then looks up that partner's avatar in
 * storage. The row is built by HomeFragment.addMessageRecord, either at once or later from
 * DownloadSuccessListener and UploadSuccessListener. onChildChanged and onChildRemoved edit the
 * fragment's shared list, ids, partnerIds and loaded counter in place.
 */
package com.zaltelor.simpletexts.texts.home;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.zaltelor.simpletexts.texts.model.MessageRecord;

import java.io.File;
import java.io.IOException;

/**
 * Listens to the message queries. Rows are matched to a snapshot by comparing getTimestamp() with
 * its getKey() value.
 */
class ChatListener implements ChildEventListener {
    final String userId;
    /**
     * Fragment whose lists, counters, views and database references every callback reads and
     * changes.
     */
    final HomeFragment fragment;

    ChatListener(HomeFragment fragment, String userId) {
        this.fragment = fragment;
        this.userId = userId;
    }

    @Override
    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
        // Drops matching rows and removes the message's from and to values from ids and partnerIds, so
        // a later message for that partner adds a fresh row.
        for(int i=0;i< fragment.list.size(); i++){
            if(fragment.list.get(i).getTimestamp().equals(dataSnapshot.getKey())){
                fragment.list.remove(i);
                // Each removed row lowers the count of conversations shown, and the views below
                // switch to the list only while that count stays above zero.
                fragment.loaded[0]--;
                fragment.ids.remove(""+dataSnapshot.child("from").getValue());
                fragment.ids.remove(""+dataSnapshot.child("to").getValue());
                fragment.partnerIds.remove(""+dataSnapshot.child("from").getValue());
                fragment.partnerIds.remove(""+dataSnapshot.child("to").getValue());
            }
        }
        fragment.adapter.notifyDataSetChanged();
        if(fragment.loaded[0] >0){
            fragment.nomsg.setVisibility(View.GONE);
            fragment.srl.setRefreshing(false);
            fragment.rv.setVisibility(View.VISIBLE);
            fragment.loaderView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousKey) {
        // Rebuilds the matching row with new text and status. statusAndSenderId has the form "status
        // senderId", and only part [1] is kept, so a value without a space throws.
        for(int i = 0; i< fragment.list.size(); i++){
            if(fragment.list.get(i).getTimestamp().equals(dataSnapshot.getKey())){
                final MessageRecord msg = fragment.list.get(i);
                String encrypted = String.valueOf(dataSnapshot.child("encrypted").getValue());
                String res = fragment.decryptMessage(encrypted,dataSnapshot, ""+dataSnapshot.child("from").getValue(), ""+dataSnapshot.child("to").getValue());
                // Keeps the name, peer id, timestamp and file of the old row. Only the text and
                // the status half come from the snapshot.
                fragment.list.set(i,new MessageRecord(""+msg.getPeerName(),res,""+msg.getPeerId(),""+msg.getTimestamp(),dataSnapshot.child("status").getValue()+" "+msg.getStatusAndSenderId().split(" ")[1],msg.getFile()));
                fragment.adapter.notifyDataSetChanged();
            }
        }
        if( fragment.loaded[0] >0) {
            fragment.nomsg.setVisibility(View.GONE);
            fragment.srl.setRefreshing(false);
            fragment.rv.setVisibility(View.VISIBLE);
            fragment.loaderView.setVisibility(View.GONE);
            fragment.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousKey) {

    }

    /**
     * True only when file's canonical path lies below base. With base /c, /c/a.jpg passes, while
     * /c2/a.jpg and /c itself fail because of the separator added to the prefix. Any IOException
     * counts as outside.
     */
    private static boolean isInsideDirectory(String base, File file) {
        try {
            String basePath = new File(base).getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

    }

    @Override
    public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, @Nullable String previousKey) {
        String id = "" + dataSnapshot.getKey();
        String to = ( "" + dataSnapshot.child("to").getValue() ).trim();
        String from = dataSnapshot.child("from").getValue() + "".trim();
        String status = dataSnapshot.child("status").getValue() + "".trim();
        String tv = dataSnapshot.child("tv").getValue() + "".trim();
        String encrypt = "" + dataSnapshot.child("encrypted").getValue();
        String textMessage ;
        // tv "1", "2" and "3" get a fixed label instead of text. Any other value, including a
        // missing child read as "null", goes through decryptMessage.
        switch (tv) {
            case "1":
                textMessage = "\uD83D\uDDBC\uFE0FImage";
                break;
            case "2":
                textMessage = "\uD83C\uDFA5Video";
                break;
            case "3":
                textMessage = "\uD83D\uDCC4Document";
                break;
            default:
                textMessage = fragment.decryptMessage(encrypt,dataSnapshot,from,to);
                break;
        }

        // One-slot holder, so DownloadSuccessListener can store the remote avatar size in it.
        final Long[] size = new Long[1];
        // Reset before the lookup, and raised by the storage callbacks. The check further down
        // adds a row itself only while no callback has run yet.
        fragment.avatarLookups = 0;
        // A message whose text, from or to reads "null", or whose text came back as "pad block
        // corrupted", is not shown. The else branch deletes it at its own ref.
        if(!textMessage.equals("null")&&!from.equals("null")&&!to.equals("null")&&!textMessage.equals("pad block corrupted")) {
            size[0] = Long.parseLong("0");
            if (to.equals(userId)) {
                if (status.equals("SENT")) {
                    // Both copies, the sender's and this user's, are set to RECEIVED, but only
                    // while the status still reads SENT.
                    fragment.db.getReference("messages").child(from).child(to).child(id).child("status").setValue("RECEIVED");
                    fragment.db.getReference("messages").child(to).child(from).child(id).child("status").setValue("RECEIVED");
                }
                // the conversation is keyed by the other participant
                to = from;
            }
            // Registers the partner before its row exists. This map is what the size check in
            // addMessageRecord compares ids against.
            fragment.partnerIds.put(to,to);
            File file = new File(fragment.path + "/" + to + ".jpg");
            final String finalTo = to;

            DownloadSuccessListener downloadListener = new DownloadSuccessListener(this, size, file, finalTo, textMessage, id, status, from);
            // Reads only the metadata of pimg/<partner id> first, so the cached file can be
            // compared by size before any download.
            fragment.refpic.child(finalTo).getMetadata()
                    .addOnSuccessListener(downloadListener)
                    .addOnFailureListener(e ->
                    {
                        Crashlytics.log(e.getLocalizedMessage());
                        // On failure the row is added without a picture. A non-empty cached file
                        // is then dropped, but only when it resolves inside the cache directory.
                        fragment.avatarLookups++;
                        fragment.addMessageRecord(fragment.refuser,finalTo,textMessage,id,status,from,null);
                        if(file.exists()&& file.length()>0L && isInsideDirectory(fragment.path, file))
                        {
                            file.delete();
                        }
                    });

            // Adds the row at once, with the cached file if it is non-empty and otherwise with
            // none. A later callback may replace the row, because addMessageRecord keeps one row
            // per partner.
            if(fragment.avatarLookups ==0){
                if(file.exists()&& file.length()>0L){
                    fragment.addMessageRecord(fragment.refuser,finalTo,textMessage,id,status,from,file);
                }
                else {
                    fragment.addMessageRecord(fragment.refuser, finalTo, textMessage, id, status, from, null);
                }
            }
        }
        else {
            dataSnapshot.getRef().removeValue();
        }
        if( fragment.loaded[0] >0) {
            fragment.nomsg.setVisibility(View.GONE);
            fragment.srl.setRefreshing(false);
            fragment.rv.setVisibility(View.VISIBLE);
            fragment.loaderView.setVisibility(View.GONE);
            fragment.adapter.notifyDataSetChanged();

        }
    }
}
