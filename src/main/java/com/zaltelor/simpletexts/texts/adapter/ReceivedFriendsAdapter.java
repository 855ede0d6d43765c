/*
 * Lists friend entries from ReadStatus objects, each row showing a name and a "SEND MESSAGE"
 * button. The button carries the friend's id as its tag and uses one caller-supplied listener for
 * all rows, so that listener must read the id from the tag. Tapping the row itself opens
 * view_profile with the same id as the "id" extra.
 */
package com.zaltelor.simpletexts.texts.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.model.ReadStatus;
import com.zaltelor.simpletexts.texts.view_profile;

import java.util.List;

public class ReceivedFriendsAdapter extends RecyclerView.Adapter<ReceivedFriendsAdapter.ReceivedFriendViewHolder> {

    /**
     * The list is not copied, so changes to it show up only after the caller notifies the adapter.
     */
    private final List<ReadStatus> friends;
    private final View.OnClickListener clickListener;
    private final FragmentActivity host;

    public ReceivedFriendsAdapter(List<ReadStatus> friends, View.OnClickListener clickListener, FragmentActivity host) {
        this.friends = friends;
        this.clickListener = clickListener;
        this.host = host;
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public void onBindViewHolder(ReceivedFriendViewHolder holder, int position) {

        final ReadStatus status = friends.get(position);

        // friendId (getFriendId) is the value both row actions use, while the visible name comes from
        // getName.
        final String friendId = status.getFriendId();
        holder.nameText.setText(status.getName());
        holder.messageButton.setText("SEND MESSAGE");
        // Concatenating with "" stores a String tag even when friendId is null; in that case the
        // tag is the text "null".
        holder.messageButton.setTag("" + friendId);
        holder.messageButton.setOnClickListener(clickListener);

        // This listener captures friendId, so it is rebuilt on every bind to match the row being shown.
        holder.profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(host, view_profile.class);

                intent.putExtra("id", "" + friendId);
                // The profile starts from the host activity with no flags, so Back returns to this
                // list.
                host.startActivity(intent);

            }
        });
    }

    @Override
    public ReceivedFriendViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View inflatedView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.received_friends_row, viewGroup, false);
        return new ReceivedFriendViewHolder(inflatedView);
    }

    class ReceivedFriendViewHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final Button messageButton;
        final ConstraintLayout profileLayout;

        ReceivedFriendViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.friendsnametv);
            messageButton = itemView.findViewById(R.id.sendmessage);
            profileLayout = itemView.findViewById(R.id.received_friends);
        }
    }
}
