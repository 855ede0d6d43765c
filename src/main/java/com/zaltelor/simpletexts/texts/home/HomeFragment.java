/*
 * Shows the home list of conversations, with one row per friend holding that friend's newest
 * message, plus the actions on a row. load reads the friend ids in friends/<own id>/id and asks
 * messages/<own id>/<friend id> for each friend's newest message. It attaches the shared
 * ChatListener to each friend that has one. That listener and its storage callbacks feed
 * addMessageRecord, which owns list, ids and the adapter refresh. Lifecycle callbacks detach and
 * reattach the message listeners through watchChats, and onDestroy also removes the friends and
 * online listeners.
 */
package com.zaltelor.simpletexts.texts.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.adapter.HomeAdapter;
import com.zaltelor.simpletexts.texts.encryption;
import com.zaltelor.simpletexts.texts.model.MessageRecord;
import com.zaltelor.simpletexts.texts.messaging.main;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HomeFragment extends Fragment {


    /**
     * Mute end time per friend id, in milliseconds, or 1 for a mute without end.
     */
    private SharedPreferences notifPrefs;
    /**
     * Key per friend id used by decryptMessage. An empty or absent entry leaves messages as they
     * are.
     */
    private SharedPreferences keyPrefs;
    RecyclerView rv;
    TextView nomsg;
    TextView loaderView;
    SwipeRefreshLayout srl;
    HomeAdapter adapter;
    /**
     * list and ids are static, so every instance of this fragment shares them. ids holds the
     * partner id of each row in list, one per partner.
     */
    static final List<MessageRecord> list = new ArrayList<>();
    static final List<String> ids = new ArrayList<>();
    private ConstraintLayout imageViewer;
    private ImageView viewerImage;
    private ConstraintLayout actionll;
    private ConstraintLayout noNotifSetter;
    private EditText noNotifTime;
    private Spinner noNotifSpinner;


    /**
     * Read once when the fragment is built; onCreate closes the activity when it is null.
     */
    private final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private String userid;

    DatabaseReference refuser;
    private DatabaseReference refmessage;

    FirebaseDatabase db = FirebaseDatabase.getInstance();


    private AlertDialog.Builder dialog;
    /**
     * The ChatListener attached to each friend in watched. Each load replaces it with a new
     * instance.
     */
    private ChildEventListener childEventListener;
    /**
     * Listener on friends/<own id>/id, kept so that load and onDestroy can remove it.
     */
    private ValueEventListener friendsListener;
    /** Friends whose newest message childEventListener watches. */
    private final List<String> watched = new ArrayList<>();
    /** The online/<friend id> listener of each friend, added once. */
    private final HashMap<String, ValueEventListener> onlineListeners = new HashMap<>();

    /**
     * Every action-menu button carries the selected row's partner id as its tag (set in
     * showActionMenu), and each case below reads it from there.
     */
    private final View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            switch (v.getId()){
                case R.id.no_notif_setter:
                    noNotifSetter.setVisibility(View.GONE);
                    break;
                case R.id.notif_unmute:
                    notifPrefs.edit().remove("" + v.getTag()).apply();
                    db.getReference("nonotif").child(userid).child(""+v.getTag()).removeValue();
                    noNotifSetter.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.no_notif_button:
                    // The "0" prefix makes an empty field parse as 0 instead of throwing.
                    Long  muteTime = Long.parseLong("0"+noNotifTime.getText());
                    Long  timenow;
                    int unitIndex=0;
                    timenow = System.currentTimeMillis();
                    String unit = "" + noNotifSpinner.getSelectedItem();
                    String friendId = "" + v.getTag();
                    switch (unit){
                        case "Seconds":
                            unitIndex = 0;
                            break;
                        case "Minutes":
                            unitIndex = 1;
                            break;
                        case "Hours":
                            unitIndex = 2;
                            break;
                        case "Days":
                            unitIndex = 3;
                            break;
                        case "Infinite":
                            unitIndex = 4;
                            break;
                        default:
                            unitIndex = -1;
                            break;
                    }
                    // Turns the typed amount into an absolute end time in milliseconds. Example: 5
                    // Minutes gives 5*60 = 300 seconds, so 300000 ms are added to the current
                    // time. 2 Days gives 2*24*60*60*1000 = 172800000 ms ahead.
                    switch (unitIndex){
                        case 0:
                            muteTime = muteTime*1000 + timenow;
                            break;
                        case 1:
                            muteTime = 60*muteTime;
                            muteTime = 1000*muteTime + timenow;
                            break;
                        case 2:
                            muteTime = 60*muteTime;
                            muteTime = 60*muteTime;
                            muteTime = 1000*muteTime + timenow;
                            break;
                        case 3:
                            muteTime = 24*muteTime;
                            muteTime = 60*muteTime;
                            muteTime = 60*muteTime;
                            muteTime = 1000*muteTime + timenow;
                            break;
                        case 4:
                            // 1 marks a mute without end
                            muteTime = 1L;
                            break;
                    }
                    // The end time is kept both locally and under nonotif/<own id>/<friend id>,
                    // which is where the unmute case removes it.
                    notifPrefs.edit().putLong(friendId,muteTime).apply();
                    db.getReference("nonotif").child(userid).child(friendId).setValue(muteTime);
                    noNotifSetter.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
                case R.id.im_viewer:
                    imageViewer.setVisibility(View.GONE);
                    viewerImage.setImageURI(null);
                    break;
                case R.id.profile_image:
                    if( getActivity() != null) {
                        // The avatar tag is "<friend id>_iv". Stripping the suffix gives the
                        // <id>.jpg name that avatars are cached under, and nothing opens when that
                        // file is absent.
                        File file = new File(getActivity().getCacheDir() + "/" + v.getTag().toString().replace("_iv", "") + ".jpg");
                        if (file.exists()) {
                            Picasso.get().load(file).into(viewerImage);
                            imageViewer.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case R.id.home_action_ll:
                    actionll.setVisibility(View.GONE);
                    break;
                case R.id.home_action_delt:
                    // The shared builder gets fresh YES and NO handlers on each press, so YES acts
                    // on the tag of the button just pressed.
                    dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion needs the Context from getActivity(). If getActivity() is null when YES is
                            // pressed, nothing is deleted.
                            if( getActivity() != null) {
                                deleteConversation(userid, "" + v.getTag(),getActivity().getApplicationContext());
                            }
                        }
                    });

                    dialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            HomeFragment.this.dialog.create().cancel();
                        }
                    });

                    AlertDialog al = dialog.create();
                    al.show();
                    actionll.setVisibility(View.GONE);
                    break;
                case R.id.home_action_no_notif:
                    actionll.setVisibility(View.GONE);
                    noNotifSetter.setVisibility(View.VISIBLE);
                    break;
                case R.id.home_action_pchat:
                    if (v.getTag() != null) {
                        String tag =""+ v.getTag();
                        // Opens the chat screen with the partner id, "from" set to home and type
                        // pchat.
                        Intent ppintent = new Intent(getActivity(), main.class);
                        ppintent.putExtra("id", tag);
                        ppintent.putExtra("from","home");
                        ppintent.putExtra("type", "pchat");
                        if(actionll!=null){
                            actionll.setVisibility(View.GONE);
                        }
                        startActivity(ppintent);
                    }
                    break;
            }
        }
    };
    private final View.OnLongClickListener longc = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Passes on whatever tag the pressed row carries. Returning true consumes the long
            // press.
            showActionMenu(v.getTag());
            return true;
        }
    };
    String path;
    StorageReference refpic;

    /**
     * Count of finished avatar lookups. ChatListener resets it for each added message, and the
     * storage callbacks raise it.
     */
    int avatarLookups =0;

    /**
     * Partner ids seen by ChatListener, used as a set with the same id as key and value.
     * addMessageRecord compares its size with ids.
     */
    HashMap<String,String> partnerIds = new HashMap<>();

    /**
     * Number of friends whose conversation has a newest message. It sits in an array so the
     * listener classes can change it in place.
     */
    final int[] loaded = {0};

    /**
     * Returns the message child as read unless encrypted is the empty string; then it decrypts
     * with the other participant's stored key. Example: when the sender is this user, the
     * receiver's id picks the key; otherwise the sender's id does. With no key stored for that id,
     * the raw text is returned.
     */
    String decryptMessage(String encrypted, DataSnapshot snapshot, String senderId, String receiverId){
        String textMessage = ""+ snapshot.child("message").getValue();
        if(encrypted.equals("")){
            if(senderId.equals(userid)){
                if (keyPrefs.getString(""+receiverId,"").equals("")) {
                    return textMessage;
                }
                textMessage = encryption.decrypt(keyPrefs.getString(""+receiverId,""), textMessage);
            }else {
                if (keyPrefs.getString(""+senderId,"").equals("")) {
                    return textMessage;
                }
                textMessage = encryption.decrypt(keyPrefs.getString(""+senderId,""), textMessage);
            }
        }
        return textMessage;
    }

    /**
     * Reads the partner's uname once, then inserts or replaces that partner's row. Each call
     * answers asynchronously, so calls for one partner can finish in any order.
     */
    final void addMessageRecord(DatabaseReference databaseReference, String friendId, String textMessage, String messageId, String status, String senderId, File file) {
        databaseReference.child(friendId).child("uname").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String uname = String.valueOf(dataSnapshot.getValue());
                // A row is replaced when its getPeerId() equals the partner id, so each partner
                // keeps a single row.
                if(ids.indexOf(friendId)==-1) {
                    list.add(new MessageRecord(uname, textMessage, ""+friendId, messageId, status + " " + senderId,file));
                    ids.add(friendId);
                }
                else {
                    for (int i=0;i<list.size();i++){
                        if(list.get(i).getPeerId().equals(friendId)){
                            list.set(i,new MessageRecord(uname, textMessage, ""+friendId, messageId, status + " " + senderId,file));
                        }
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Rows are ordered by their timestamp strings with String.compareTo, largest
                    // first. Both branches sort the same way, one for each API level.
                    list.sort((MessageRecord msg1,MessageRecord msg2) -> msg2.getTimestamp().compareTo(msg1.getTimestamp()));
                } else {
                    Collections.sort(list, (MessageRecord msg1,MessageRecord msg2) -> msg2.getTimestamp().compareTo(msg1.getTimestamp()));
                }
                // The UI is refreshed only when every partner in partnerIds has a row, which avoids
                // showing a half-built list.
                if(ids.size()==partnerIds.size()){
                    // Online watchers are set up only when the number of child views in rv matches
                    // the partner count as well.
                    if (partnerIds.size() == rv.getChildCount()){
                        updateOnlineStatus();
                    }
                    adapter.notifyDataSetChanged();
                    if (rv != null && rv.getChildCount() > 0) {
                        rv.scrollToPosition(0);
                    }
                    if(srl!=null)
                        srl.setRefreshing(false);
                    loaderView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }
    private void showActionMenu(Object id){
        // Looks the menu views up on each call and tags every action button with the pressed row's
        // id. The click cases therefore always act on the latest selection.
        actionll = rootView.findViewById(R.id.home_action_ll);
        actionll.setVisibility(View.VISIBLE);
        Button delt = rootView.findViewById(R.id.home_action_delt);
        Button nonotif = rootView.findViewById(R.id.home_action_no_notif);
        noNotifSetter = rootView.findViewById(R.id.no_notif_setter);
        Button nntbutton = rootView.findViewById(R.id.no_notif_button);
        noNotifTime = rootView.findViewById(R.id.no_notif_time);
        noNotifSpinner = rootView.findViewById(R.id.no_notif_spinner);
        Button unmute = rootView.findViewById(R.id.notif_unmute);
        Button pchat = rootView.findViewById(R.id.home_action_pchat);
        delt.setTag(id);
        nonotif.setTag(id);
        unmute.setTag(id);
        nntbutton.setTag(id);
        pchat.setTag(id);
        actionll.setOnClickListener(click);
        noNotifSetter.setOnClickListener(click);
        delt.setOnClickListener(click);
        nonotif.setOnClickListener(click);
        unmute.setOnClickListener(click);
        nntbutton.setOnClickListener(click);
        pchat.setOnClickListener(click);
        rootView.findViewById(R.id.nncl).setOnClickListener(click);

    }
    /**
     * Static and given a Context, so it can run without a fragment. It reads the conversation once
     * and clears local and remote media. Then it removes both sides of the conversation and the
     * friend's notification entry for this user.
     */
    public static void deleteConversation(String userId, String friendId,Context context ){
        DatabaseReference refmessage = FirebaseDatabase.getInstance().getReference("messages");
        DatabaseReference refnotification = FirebaseDatabase.getInstance().getReference("notification");

        refmessage.child(userId).child(friendId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    long count = dataSnapshot.getChildrenCount();
                    if (count > 0) {
                        for (DataSnapshot dsnapshot : dataSnapshot.getChildren()) {
                            // Entries without a tv child are skipped.
                            if (("" + dsnapshot.child("tv").getValue()).equals("null")) {
                                continue;
                            }
                            if (Integer.parseInt("" + dsnapshot.child("tv").getValue()) == 1 || Integer.parseInt("" + dsnapshot.child("tv").getValue()) == 2) {
                                // Image and video names are split on "_", and the first three
                                // parts form the stored file name. Example: "a_b_c_d" gives the
                                // name "a_b_c" under img_send/a/b.
                                List<String> parts = Arrays.asList(("" + dsnapshot.child("message").getValue()).split("_"));
                                String fileName = parts.get(0) + "_" + parts.get(1) + "_" + parts.get(2);
                                    // Local copies sit in the other participant's folder: part 1
                                    // when part 0 is this user, otherwise part 0. Every file in
                                    // that folder is deleted, not only this one.
                                    if (parts.get(0).equals(userId)) {
                                        File directory = new File(context.getFilesDir().getAbsolutePath() + "/" + parts.get(1));
                                        if(isInsideDirectory(context.getFilesDir(), directory) && directory.listFiles()!=null) {
                                            File[] files = directory.listFiles();
                                            for (File f : files) {
                                                f.delete();
                                            }
                                        }
                                    } else {
                                        File directory = new File(context.getFilesDir().getAbsolutePath() + "/" + parts.get(0));
                                        if(isInsideDirectory(context.getFilesDir(), directory) && directory.listFiles()!=null) {
                                            File[] files = directory.listFiles();
                                            for (File f : files) {
                                                f.delete();
                                            }
                                        }
                                    }
                                FirebaseStorage.getInstance().getReference("img_send").child(parts.get(0)).child(parts.get(1)).child(fileName).delete();
                            } else {
                                if (Integer.parseInt("" + dsnapshot.child("tv").getValue()) == 3) {
                                    String idfrom = "" + dsnapshot.child("from").getValue();
                                    String idto = "" + dsnapshot.child("to").getValue();
                                    String fileName = ("" + dsnapshot.child("message").getValue()).trim();
                                    // A document may sit under either participant's folder. Both
                                    // paths are checked, and each file is deleted only when it
                                    // resolves inside the files directory.
                                    String filepath = context.getFilesDir().getAbsolutePath() + "/" + idto + "/" + fileName;
                                    String filepath1 = context.getFilesDir().getAbsolutePath() + "/" + idfrom + "/" + fileName;
                                    File file = new File(filepath);
                                    File file1 = new File(filepath1);
                                    if (file.exists() && isInsideDirectory(context.getFilesDir(), file)) {
                                        file.delete();
                                    }
                                    if (file1.exists() && isInsideDirectory(context.getFilesDir(), file1)) {
                                        file1.delete();
                                    }
                                    // if the copy under the recipient fails to delete, try the sender's path
                                    FirebaseStorage.getInstance().getReference("img_send").child(idto).child(idfrom).child(fileName).delete().addOnFailureListener(e -> FirebaseStorage.getInstance().getReference("img_send").child(idfrom).child(idto).child(fileName).delete());
                                }
                            }
                        }
                        // The storage deletes started in the loop are not awaited before both
                        // conversation copies are removed.
                        refmessage.child(userId).child(friendId).removeValue();
                        refmessage.child(friendId).child(userId).removeValue();
                        refnotification.child(friendId).child(userId).removeValue();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
    /**
     * Same canonical prefix check as in ChatListener, except that base is already a File.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    private void updateOnlineStatus(){
            // Reads the friend list once. Only friends with no entry in onlineListeners get a
            // watcher, so repeated calls never add one twice.
            db.getReference("friends").child(userid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        String friends = ("" + dataSnapshot.child("id").getValue());
                        String[] friendIds = friends.split(";");
                        if (friendIds.length > 0) {
                            for (String friendId : friendIds) {
                                if (!friendId.equals("") && !onlineListeners.containsKey(friendId)) {
                                    onlineListeners.put(friendId, db.getReference("online").child(friendId).addValueEventListener(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            if (dataSnapshot.getValue() != null) {
                                                long time = Long.parseLong("" + dataSnapshot.child("lastseen").getValue());
                                                long currentTime = System.currentTimeMillis();
                                                // Seconds since lastseen. Example: a lastseen 45
                                                // seconds ago with status AWAY gives diff 45, so the
                                                // border turns dark grey and OFFLINE is written.
                                                // Status ONLINE always keeps the border green.
                                                long diff = (currentTime - time) / 1000;
                                                String status = "" + dataSnapshot.child("status").getValue();
                                                String nid = dataSnapshot.getKey();
                                                if (diff >= 30 && !status.equals("ONLINE")) {
                                                    // The avatar is found by its "<friend id>_iv" tag,
                                                    // so friends without a visible row are skipped.
                                                    if (rootView.findViewWithTag(nid + "_iv") != null) {
                                                        ((CircleImageView) rootView.findViewWithTag(nid + "_iv")).setBorderColor(Color.DKGRAY);
                                                    }
                                                    db.getReference("online").child(nid).child("status").setValue("OFFLINE");
                                                } else {
                                                    if (rootView.findViewWithTag(nid + "_iv") != null) {
                                                        ((CircleImageView) rootView.findViewWithTag(nid + "_iv")).setBorderColor(Color.GREEN);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                        }
                                    }));
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

    }

    private void load(){
        refuser = db.getReference("users");
        refmessage = db.getReference("messages");
        if (rv != null && rv.getChildCount() > 0) {
            rv.scrollToPosition(0);
        }
        // loaded[0] starts counting again from zero for this load.
        loaded[0] =0;
        // A refresh replaces the listeners of the previous load.
        watchChats(false);
        watched.clear();
        // The old friends listener is removed before the new one is added, so a refresh never
        // leaves two of them answering.
        if (friendsListener != null) FirebaseDatabase.getInstance().getReference("friends").child(userid).child("id").removeEventListener(friendsListener);
        friendsListener = FirebaseDatabase.getInstance().getReference("friends").child(userid).child("id").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    String friends = "" + dataSnapshot.getValue();
                    String[] friendIds = friends.split(";");
                    loaded[0] =0;
                    for (String nid : friendIds) {
                        // A one-time read of each friend's newest message decides whether the
                        // lasting listener below is added.
                        refmessage.child(userid).child(nid).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // An empty piece (an emptied list, or a leading or doubled ';')
                                // points at messages/<own id> itself. It counts as no data, so no
                                // listener takes those conversations for bad messages and deletes them.
                                if(dataSnapshot.getValue()!=null && !nid.equals("")) {
                                    loaded[0]++;
                                    // A friend already watched keeps its one listener.
                                    if (!watched.contains(nid)) {
                                        watched.add(nid);
                                        refmessage.child(userid).child(nid).limitToLast(1).addChildEventListener(childEventListener);
                                    }
                                }
                                // The views are updated after each friend's answer, so the empty
                                // notice can show until a friend with messages answers.
                                if (loaded[0] == 0) {
                                    nomsg.setVisibility(View.VISIBLE);
                                    srl.setRefreshing(false);
                                    rv.setVisibility(View.GONE);
                                } else {
                                    nomsg.setVisibility(View.GONE);
                                    srl.setRefreshing(false);
                                    rv.setVisibility(View.VISIBLE);
                                }
                                loaderView.setVisibility(View.GONE);
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
                    }
                }
                else
                {
                    // With no friend list the empty notice shows at once.
                    nomsg.setVisibility(View.VISIBLE);
                    srl.setRefreshing(false);
                    rv.setVisibility(View.GONE);
                    loaderView.setVisibility(View.GONE);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // watchChats(false) above has already removed the previous load's instance, so replacing
        // it here leaves no old listener attached.
        childEventListener = new ChatListener(this, userid);


    }

    /** Removes childEventListener from each watched friend's newest message, and adds it again if add. */
    private void watchChats(boolean add) {
        // Each friend was attached with limitToLast(1), so the same query is built here to remove
        // or add the listener.
        for (String nid : watched) {
            refmessage.child(userid).child(nid).limitToLast(1).removeEventListener(childEventListener);
            if (add) refmessage.child(userid).child(nid).limitToLast(1).addChildEventListener(childEventListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        watchChats(false);
        if (friendsListener != null) db.getReference("friends").child(userid).child("id").removeEventListener(friendsListener);
        // Each online watcher is removed from the same online/<id> path it was added to.
        for (String id : onlineListeners.keySet()) db.getReference("online").child(id).removeEventListener(onlineListeners.get(id));
        if (adapter != null) adapter.stopWatching();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause and onStop both detach, and onResume reattaches for the friends already watched.
        // No newest-message events arrive while the fragment is paused or stopped.
        watchChats(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        watchChats(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        watchChats(false);
    }

    private View rootView;
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {



        rootView = inflater.inflate(R.layout.home, container,false);
        nomsg = rootView.findViewById(R.id.nomsg);
        srl = rootView.findViewById(R.id.swrl);
        srl.setRefreshing(true);
        loaderView = rootView.findViewById(R.id.loader);
        loaderView.setVisibility(View.VISIBLE);
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setStackFromEnd(true);
        llm.setReverseLayout(true);
        rv = rootView.findViewById(R.id.msgrv);
        rv.setLayoutManager(llm);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapter);
        // A pull to refresh empties the shared list and ids before load, so the rows are rebuilt
        // from scratch.
        srl.setOnRefreshListener( () -> {
            if(rv!=null && rv.getChildCount()>0){
                rv.scrollToPosition(0);
            }
            if(rv!=null)
                rv.removeAllViews();
            list.clear();
            ids.clear();
            load();
        });
        rootView.findViewById(R.id.nomsg).setVisibility(View.GONE);
        imageViewer = rootView.findViewById(R.id.im_viewer);
        imageViewer.setOnClickListener(click);
        viewerImage = rootView.findViewById(R.id.p_imv);

        if( getActivity() != null) {
            final TabLayout tabLayout = getActivity().findViewById(R.id.tab_layout);
            tabLayout.getTabAt(0);
        }
        Log.d("texts", "onCreateView: 2222");
        // Loads only when onCreate found a signed-in user.
        if (userid != null) load();
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if( getActivity() != null) {
            if(user!=null) {
                userid = user.getUid();
            }
            else
            {
                // With no signed-in user the activity is closed and the rest of setup is skipped,
                // leaving adapter and the other fields unset.
                getActivity().finish();
                return;
            }
            adapter = new HomeAdapter(list, click,getActivity(), longc, user);
            // Cache directory where avatar pictures are kept as <id>.jpg.
            path = ""+getActivity().getApplicationContext().getCacheDir();
            refpic = FirebaseStorage.getInstance().getReference("pimg");
            notifPrefs = getActivity().getApplicationContext().getSharedPreferences("notif",Context.MODE_PRIVATE);
            keyPrefs = getActivity().getApplicationContext().getSharedPreferences("key",Context.MODE_PRIVATE);
            dialog = new AlertDialog.Builder(getActivity() );
            dialog.setMessage( "Are You Sure You want to delete the message?" );
        }
    }
}
