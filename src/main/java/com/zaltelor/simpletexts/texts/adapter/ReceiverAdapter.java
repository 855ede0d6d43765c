/*
 * Shows candidate receivers, each a String array [id, first name, user name], with an avatar and a
 * send button. The avatar is a cached <id>.jpg in the app's cache directory when that file exists,
 * and a bundled launcher image otherwise. Every send button shares one caller-supplied listener
 * and carries the row's id as its tag, which is the only row data that listener receives.
 */
package com.zaltelor.simpletexts.texts.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltelor.simpletexts.texts.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.List;

public class ReceiverAdapter extends RecyclerView.Adapter<ReceiverAdapter.ReceiverViewHolder> {

    /**
     * Each array needs at least three entries, read by position in onBindViewHolder, or binding
     * that row throws.
     */
    private final List<String[]> receivers;
    private final Context context;
    private final View.OnClickListener clickListener;

    public ReceiverAdapter(Context context, List<String[]> receiverList, View.OnClickListener clickListener) {
        this.context = context;
        this.receivers = receiverList;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return receivers.size();
    }

    @Override
    public void onBindViewHolder(ReceiverViewHolder holder, int pos) {

        String id = receivers.get(pos)[0];
        String firstName = receivers.get(pos)[1];
        String userName = receivers.get(pos)[2];

        holder.firstNameText.setText(firstName);
        holder.userNameText.setText(userName);
        // The id tag is set on every bind, so a recycled button reports the receiver it now shows.
        holder.sendButton.setTag(id);

        // The path is built by plain concatenation, for example id "abc" gives <cacheDir>/abc.jpg;
        // an id containing "/" would point into a subfolder.
        File avatarFile = new File(context.getCacheDir() + "/" + id + ".jpg");

        if (avatarFile.exists()) {
            holder.imageView.setImageURI(Uri.fromFile(avatarFile));
        } else {
            // Setting the fallback image explicitly replaces any avatar left on a recycled row.
            holder.imageView.setImageResource(R.drawable.ic_launcher_web);
        }

        holder.sendButton.setOnClickListener(clickListener);
    }

    @Override
    public ReceiverViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflatedView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.messaging_receiver_row, viewGroup, false);
        return new ReceiverViewHolder(inflatedView);
    }

    public class ReceiverViewHolder extends RecyclerView.ViewHolder {

        final TextView firstNameText;
        final TextView userNameText;
        final CircleImageView imageView;
        final Button sendButton;

        ReceiverViewHolder(View view) {
            super(view);
            firstNameText = view.findViewById(R.id.msgr_fname);
            userNameText = view.findViewById(R.id.msgr_uname);
            imageView = view.findViewById(R.id.msgr_imv);
            sendButton = view.findViewById(R.id.msgr_send);
        }
    }
}
