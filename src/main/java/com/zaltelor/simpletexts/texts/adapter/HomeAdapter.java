/*
 * Fills the home conversation list from MessageRecord items: peer name, last text, avatar,
 * notification icon, relative time, and seen or unseen styling. On each bind a row subscribes to
 * pmessages/<userId>/<peerId> in the Realtime Database to show or hide its new-message label.
 * Before subscribing, it drops the subscription left from its previous bind. Every holder created
 * is kept, so stopWatching() on the adapter can detach all of them, and the owner should call it
 * when the list goes away. The theme is read once in the constructor, so a theme change only takes
 * effect in a new adapter.
 */
package com.zaltelor.simpletexts.texts.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.messaging.main;
import com.zaltelor.simpletexts.texts.model.MessageRecord;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends RecyclerView.Adapter< HomeAdapter.HomeViewHolder> {

    /**
     * The list is not copied, so callers that change it must notify the adapter themselves.
     */
    private final List<MessageRecord> items;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    private final String userId;
    private final String theme;
    private final Activity activity;
    /**
     * Gets every holder ever created, recycled ones included, and never removes them, so
     * stopWatching can reach rows that are off screen.
     */
    private final List<HomeViewHolder> holders = new ArrayList<>();

    public HomeAdapter(List<MessageRecord> items, View.OnClickListener clickListener, FragmentActivity activity, View.OnLongClickListener longClickListener, FirebaseUser user) {
        this.items = items;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.activity = activity;
        // The "session" prefs default to "white"; any other stored value picks the dark colour set
        // in onBindViewHolder.
        this.theme = activity.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE).getString("theme", "white");
        // The uid is taken once here, so a null user throws at construction, and the database
        // paths below use this uid even if the signed-in user changes later.
        this.userId = user.getUid();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HomeViewHolder holder, int pos) {

        // The "notif" prefs map a peer id to a long, which is read below to decide whether the
        // notification icon shows.
        final SharedPreferences notifprefs = activity.getSharedPreferences("notif", Context.MODE_PRIVATE);
        final MessageRecord model = items.get(pos);

        // getPeerId() holds the other party's id. It is used as the tag, the chat extra and the key
        // in the "notif" prefs.
        final String friendId = model.getPeerId();

        final TextView newMessageText = holder.newMessageText;

        holder.nameText.setText(model.getPeerName());
        holder.messageText.setText(model.getText());
        holder.messageText.setTag(friendId);
        holder.nameText.setTag(friendId);
        holder.rowLayout.setTag(friendId);
        holder.profileImage.setTag(friendId + "_iv");

        // The lambda captures this bind's friendId, so a recycled row opens the chat it currently
        // shows, with from="home" and no task flags.
        holder.rowLayout.setOnClickListener(view -> {
            Intent intent = new Intent(this.activity, main.class);
            intent.putExtra("id", String.valueOf(friendId));
            intent.putExtra("from", "home");
            this.activity.startActivity(intent);
        });

        // The same caller-supplied listeners serve every row; the only row data on these views is
        // the tags set above.
        holder.rowLayout.setOnLongClickListener(longClickListener);
        holder.profileImage.setOnClickListener(clickListener);

        final Long current_time = System.currentTimeMillis();
        // Reading with a default of 0 makes a missing entry fall into the else branch below, since
        // 0 is neither 1 nor in the future.
        final Long time = notifprefs.getLong(model.getPeerId(), 0);

        // The icon shows when the stored value is exactly 1 or lies in the future, e.g. now +
        // 60000. A missing entry (0) or a past time removes the pref entry and hits
        // nonotif/<userId>/<friendId>.
        if (time == 1 || time - current_time > 0) {

                holder.notifIcon.setVisibility(View.VISIBLE);
        } else {

                // apply() writes the removal asynchronously; the icon is hidden in the same pass
                // regardless.
                notifprefs.edit().remove(friendId).apply();
                FirebaseDatabase.getInstance().getReference("nonotif").child(userId).child(friendId).removeValue();
                holder.notifIcon.setVisibility(View.GONE);
        }

        // The new-message text is shown only while the value is non-null for
        // pmessages/<userId>/<friendId>. The row stops watching the chat it showed before.
        holder.stopWatching();
        // The reference is kept with the listener so HomeViewHolder.stopWatching can remove
        // exactly this listener from exactly this path.
        holder.watched = FirebaseDatabase.getInstance().getReference("pmessages").child(userId).child(friendId);
        // A value listener fires once with the current value and again on every change, so the
        // label keeps in step until the row is rebound or stopWatching runs.
        holder.watcher = holder.watched.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot.getValue() != null)
                    newMessageText.setVisibility(View.VISIBLE);
                else {
                    newMessageText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // A null file URL falls back to the bundled pimg drawable, so a recycled row never keeps
        // the previous peer's picture.
        if (model.getFile() != null)
            Picasso.get().load(model.getFile()).into(holder.profileImage);
        else
            Picasso.get().load(R.drawable.pimg).into(holder.profileImage);

        // statusAndSenderId must start with SENT, RECEIVED or NOTIFIED followed by a space and a second
        // word. Without the second word, split(" ")[1] throws.
        if (model.getStatusAndSenderId().split(" ")[0].equals("SENT") || model.getStatusAndSenderId().split(" ")[0].equals("RECEIVED") || model.getStatusAndSenderId().split(" ")[0].equals("NOTIFIED")) {

            // A second word that differs from the FirebaseAuth-derived key gets the "unseen"
            // colours in bold.
            if (!model.getStatusAndSenderId().split(" ")[1].equals("" + FirebaseAuth.getInstance().getCurrentUser().getUid())) {

                // Below API 23 the one-argument getColor is used, and from API 23 on the overload
                // with a Theme argument is used (passed null); both give the same colour resource.
                if (theme.equals("white")) {

                    holder.messageText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.unseencolor) : activity.getResources().getColor(R.color.unseencolor, null));
                    holder.timeText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.unseencolor) : activity.getResources().getColor(R.color.unseencolor, null));
                } else {

                    holder.messageText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.unseencolor_dark) : activity.getResources().getColor(R.color.unseencolor_dark, null));
                    holder.timeText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.unseencolor_dark) : activity.getResources().getColor(R.color.unseencolor_dark, null));
                }

                holder.messageText.setTypeface(null, Typeface.BOLD);
                holder.timeText.setTypeface(null, Typeface.BOLD);

            } else {

                if (theme.equals("white")) {

                    holder.messageText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor) : activity.getResources().getColor(R.color.seencolor, null));
                    holder.timeText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor) : activity.getResources().getColor(R.color.seencolor, null));
                } else {

                    holder.messageText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor_dark) : activity.getResources().getColor(R.color.seencolor_dark, null));
                    holder.timeText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor_dark) : activity.getResources().getColor(R.color.seencolor_dark, null));
                }

                holder.messageText.setTypeface(null, Typeface.NORMAL);
                holder.timeText.setTypeface(null, Typeface.NORMAL);
            }
        } else {

            if (theme.equals("white")) {

                holder.messageText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor) : activity.getResources().getColor(R.color.seencolor, null));
                holder.timeText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor) : activity.getResources().getColor(R.color.seencolor, null));
            } else {

                holder.messageText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor_dark) : activity.getResources().getColor(R.color.seencolor_dark, null));
                holder.timeText.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? activity.getResources().getColor(R.color.seencolor_dark) : activity.getResources().getColor(R.color.seencolor_dark, null));
            }

            holder.messageText.setTypeface(null, Typeface.NORMAL);
            holder.timeText.setTypeface(null, Typeface.NORMAL);
        }

        String timestamp;
        // getTimestamp must be a decimal epoch-millisecond string, or parseLong throws; a
        // timestamp ahead of the device clock gives a negative difference, which lands in the
        // "now" branch.
        long difference = System.currentTimeMillis() - Long.parseLong(model.getTimestamp());
        // Integer division truncates: 150000 ms gives seconds 150 and minutes 2, which shows "2 Minutes
        // Ago". 5400000 ms gives hours 1, which shows "1 Hour Ago".
        long days = difference / (60 * 60 * 24 * 1000);
        long hours = difference / (60 * 60 * 1000);
        long minutes = difference / (60 * 1000);
        long seconds = difference / 1000;

        // Each unit covers whole ranges: 60 to 119 s always shows "1 Minute Ago", 3600 to 7199 s
        // "1 Hour Ago", and 86400 to 172799 s "1 Day Ago"; for example, 200000 s gives days 2 and
        // shows "2 Days Ago".
        if (seconds < 1) {
            //Milliseconds
            timestamp = "now";
        } else if (seconds < 60) {
            //Seconds
            timestamp = seconds + " Seconds Ago";
        } else if (seconds < 120) {
            //Minute Ago
            timestamp = minutes + " Minute Ago";
        } else if (seconds < 60 * 60) {
            //Minutes Ago
            timestamp = minutes + " Minutes Ago";
        } else if (seconds < 60 * 60 * 2) {
            //Hour Ago
            timestamp = hours + " Hour Ago";
        } else if (seconds < 60 * 60 * 24) {
            //Hours Ago
            timestamp = hours + " Hours Ago";
        } else if (seconds < 60 * 60 * 24 * 2) {
            //Day Ago
            timestamp = days + " Day Ago";
        } else {
            //Days
            timestamp = days + " Days Ago";
        }

        holder.timeText.setText(timestamp);
    }

    @Override
    public HomeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflatedView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_row, viewGroup, false);
        HomeViewHolder holder = new HomeViewHolder(inflatedView);
        // Recording the holder here, not in onBindViewHolder, adds each holder only once, however
        // often it is rebound.
        holders.add(holder);
        return holder;
    }

    /** Stops every row's new-message watch, when the list is closed. */
    public void stopWatching() {
        for (HomeViewHolder holder : holders) holder.stopWatching();
    }

    class HomeViewHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final TextView messageText;
        final ConstraintLayout rowLayout;
        final TextView timeText;
        final CircleImageView profileImage;
        final ImageView notifIcon;
        final TextView newMessageText;
        /**
         * Both are null until the first bind, and each later bind replaces them after the previous
         * listener has been removed.
         */
        DatabaseReference watched;
        ValueEventListener watcher;

        HomeViewHolder(View itemView) {
            super(itemView);
            //Row
            nameText = itemView.findViewById(R.id.nametv);
            messageText = itemView.findViewById(R.id.msgtv);
            rowLayout = itemView.findViewById(R.id.homechatlayout);
            timeText = itemView.findViewById(R.id.timetv);
            profileImage = itemView.findViewById(R.id.profile_image);
            notifIcon = itemView.findViewById(R.id.mimv);
            newMessageText = itemView.findViewById(R.id.npm);
        }

        void stopWatching() {
            // watched is assigned just before watcher in onBindViewHolder, so a non-null watcher
            // means watched is set too.
            if (watcher != null) watched.removeEventListener(watcher);
        }
    }
}
