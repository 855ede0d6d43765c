/*
 * Runs a chat screen between the signed-in user and one partner, backed by the Firebase Realtime
 * Database and Firebase Storage. onCreate reads the partner id and chat type from the intent and
 * picks the "messages" or "pmessages" tree. It then builds the list, its adapter and the typing
 * watcher. Between onStart and onStop a child listener turns each stored message into a String[]
 * row in the shared messages list and marks incoming ones SEEN in both users' copies. Text is
 * encrypted with the pair key kept in the "key" preferences; files are copied locally and uploaded
 * first. Both kinds then go through send, which needs the partner's messaging token.
 */
package com.zaltelor.simpletexts.texts.messaging;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.zaltelor.simpletexts.texts.FirebaseChat;
import com.zaltelor.simpletexts.texts.MainActivity;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.adapter.ChatAdapter;
import com.zaltelor.simpletexts.texts.encryption;
import com.zaltelor.simpletexts.texts.rhome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat with one other user, whose id comes in the "id" extra. A "pchat" type reads and writes
 * "pmessages" instead of "messages".
 */
public class main extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult matches to tell the file picker's answer from other
     * results.
     */
    private static final int PICK_FILE = 1;
    private final FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Handed to ChatAdapter itself, not a copy, so the listener callbacks change it in place and
     * notify the adapter with the same indices. Each entry is the seven-field row built by toRow.
     */
    private final List<String[]> messages = new ArrayList<>();
    /**
     * chat is "pvt" for a private chat and "" otherwise, and is passed on to
     * FirebaseChat.sendMessage. from and type never hold null because onCreate prefixes the extras
     * with "".
     */
    private String userId, otherId, from, chat, type;
    /**
     * Maps a partner id to the key shared with that partner; a missing entry reads as "" and means
     * texts are sent and shown unencrypted.
     */
    private SharedPreferences keyPrefs;
    /**
     * table is the root tree for this chat type; conversation is table/userId/otherId, the current
     * user's copy. The partner's copy sits at table/otherId/userId.
     */
    private DatabaseReference table, conversation;
    private ChatAdapter adapter;
    private RecyclerView chatList;
    private EditText input;
    private TextView replyHeader;
    private Toolbar toolbar;

    /**
     * Attached in onStart and removed in onStop. Because Firebase replays every existing child on
     * attach, onChildAdded rebuilds the whole history after onStart clears the list.
     */
    private final ChildEventListener messageListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousKey) {
            messages.add(toRow(snapshot));
            adapter.notifyItemInserted(messages.size() - 1);
            chatList.scrollToPosition(messages.size() - 1);
            // Called from both add and change, so a message that arrives or is edited while the
            // chat is open is marked seen at once.
            markSeen(snapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousKey) {
            // Rows are found by their message key, which is the send time; a change to a key not
            // in the list is ignored.
            int i = indexOf(snapshot.getKey());
            if (i >= 0) {
                messages.set(i, toRow(snapshot));
                adapter.notifyItemChanged(i);
            }
            markSeen(snapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            int i = indexOf(snapshot.getKey());
            if (i >= 0) {
                // Removing shifts every later row up by one; notifyItemRemoved with the same index
                // keeps the adapter in step.
                messages.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }

        // Moves are ignored, so the list keeps the order in which children arrived.
        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousKey) {
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /**
     * Watches typing/otherId/userId, the flag the partner's own afterTextChanged writes for this
     * pair.
     */
    private final ValueEventListener typingListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Compares the string form, so a stored number 0 and a string "0" both count as not
            // typing; null also means not typing, and any other value shows the subtitle.
            boolean typing = snapshot.getValue() != null && !("" + snapshot.getValue()).equals("0");
            toolbar.setSubtitle(typing ? "typing..." : "");
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    };

    /**
     * Copies the content of source into the file at destinationPath, creating its folder, and
     * returns that file (empty or missing when the copy failed).
     */
    public static File copyUriToFile(String destinationPath, Uri source, ContentResolver resolver) {
        // The parent folder is created before the stream opens; the loop copies 8 KB blocks until
        // read reports no more bytes.
        File file = new File(destinationPath);
        file.getParentFile().mkdirs();
        try (InputStream in = resolver.openInputStream(source); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | NullPointerException e) {
            // A failed copy removes the partial file. A null stream from openInputStream surfaces
            // as NullPointerException and takes the same path, so callers only need to check
            // exists and length.
            file.delete();
        }
        return file;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String theme = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE).getString("theme", "white");
        // Set before setContentView so the inflated layout takes the chosen theme; any stored
        // value other than "dark" gives the light theme.
        setTheme(theme.equals("dark") ? R.style.DarkTheme : R.style.AppTheme);
        // With no signed-in user or no partner id there is nothing to show. Calling finish()
        // inside onCreate sends the activity straight to onDestroy, so onStart, which needs
        // adapter and conversation, never runs.
        if (FirebaseAuth.getInstance().getCurrentUser() == null || getIntent().getStringExtra("id") == null) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        otherId = getIntent().getStringExtra("id");
        // A missing extra becomes the string "null", which fails every equals test below without a
        // null check.
        from = "" + getIntent().getStringExtra("from");
        type = "" + getIntent().getStringExtra("type");
        chat = type.equals("pchat") ? "pvt" : "";
        if (type.equals("pchat")) {
            // FLAG_SECURE stops screenshots and hides the window content in the recent-apps view,
            // for private chats only.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        keyPrefs = getApplicationContext().getSharedPreferences("key", MODE_PRIVATE);
        table = database.getReference(chat.equals("pvt") ? "pmessages" : "messages");
        conversation = table.child(userId).child(otherId);

        setContentView(R.layout.chat);
        toolbar = findViewById(R.id.tlbar);
        setSupportActionBar(toolbar);
        chatList = findViewById(R.id.chat_rv);
        input = findViewById(R.id.chat_text);
        replyHeader = findViewById(R.id.chat_reply);
        findViewById(R.id.chat_send).setOnClickListener(this);
        findViewById(R.id.chat_attach).setOnClickListener(this);

        LinearLayoutManager layout = new LinearLayoutManager(this);
        // Rows fill from the bottom, so a short chat sits next to the input field.
        layout.setStackFromEnd(true);
        chatList.setLayoutManager(layout);
        adapter = new ChatAdapter(messages, getResources().getDisplayMetrics().widthPixels, this, this, userId, otherId, type);
        chatList.setAdapter(adapter);
        // A right swipe on a row fills replyHeader with that row's text, as ChatTest shows;
        // sendText then reads it as the reply.
        new ItemTouchHelper(new SwipeReplyCallback(adapter, replyHeader, getResources())).attachToRecyclerView(chatList);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit writes 1 for non-empty text and 0 for empty text, which the partner's
                // typingListener reads. Clearing the field in sendText fires this as well.
                database.getReference("typing").child(userId).child(otherId).setValue(s.length() > 0 ? 1 : 0);
            }
        });

        // The title is read once; if the partner has no user record, the toolbar keeps its default
        // title.
        database.getReference("users").child(otherId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    toolbar.setTitle(snapshot.child("fname").getValue() + " " + snapshot.child("lname").getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** One ChatAdapter row: sender ("" for own), receiver, status, type, body, reply, time. */
    private String[] toRow(DataSnapshot snapshot) {
        // The sender field becomes "" for the user's own messages, which is how the adapter tells
        // the two sides apart.
        String sender = "" + snapshot.child("from").getValue();
        String body = "" + snapshot.child("message").getValue();
        String key = keyPrefs.getString(otherId, "");
        // Decrypts only when the "encrypted" field is exactly "" and a pair key exists. sendText
        // writes "" for encrypted text and "null" for plain text; files always carry "null", so
        // file names are never decrypted.
        if (("" + snapshot.child("encrypted").getValue()).equals("") && !key.equals("")) {
            body = encryption.decrypt(key, body);
        }
        // Field order: 0 sender, 1 receiver, 2 status, 3 message type, 4 body, 5 reply, 6 key;
        // indexOf relies on index 6.
        return new String[]{sender.equals(userId) ? "" : sender, "" + snapshot.child("to").getValue(),
                "" + snapshot.child("status").getValue(), "" + snapshot.child("tv").getValue(), body,
                "" + snapshot.child("reply").getValue(), snapshot.getKey()};
    }

    /**
     * Linear scan, so each change or removal costs time in proportion to the chat length.
     */
    private int indexOf(String time) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i)[6].equals(time)) {
                return i;
            }
        }
        return -1;
    }

    private void markSeen(DataSnapshot snapshot) {
        // Only the partner's messages not yet SEEN are marked, in both copies, so the sender also
        // sees the mark. The SEEN check ends the chain: this write fires onChildChanged, which
        // calls markSeen again and finds the status already set.
        if (otherId.equals("" + snapshot.child("from").getValue()) && !"SEEN".equals(snapshot.child("status").getValue())) {
            conversation.child(snapshot.getKey()).child("status").setValue("SEEN");
            table.child(otherId).child(userId).child(snapshot.getKey()).child("status").setValue("SEEN");
        }
    }

    /** Sends with the other user's messaging token, as the other senders of the app do. */
    private void send(final String body, final String reply, final int messageType, final String encrypted) {
        // The token is read once per message; if tokenid/otherId is empty, the message is silently
        // not sent.
        database.getReference("tokenid").child(otherId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.getValue() != null) {
                    FirebaseChat.sendMessage(userId, otherId, body, reply, messageType, encrypted, chat, "" + snapshot.getValue());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void sendText() {
        String text = "" + input.getText();
        // Empty or whitespace-only input sends nothing and leaves the reply header as it was.
        if (text.trim().isEmpty()) {
            return;
        }
        String key = keyPrefs.getString(otherId, "");
        // A reply is attached only while the header is visible, so text left behind in a hidden
        // header is ignored.
        String reply = replyHeader.getVisibility() == View.VISIBLE ? "" + replyHeader.getText() : "";
        // With key "" the text goes out plain with encrypted "null"; otherwise it goes out
        // encrypted with encrypted "", which is the pairing toRow checks.
        send(key.equals("") ? text : encryption.encrypt(key, text), reply, 0, key.equals("") ? "null" : "");
        input.setText("");
        replyHeader.setText("");
        replyHeader.setVisibility(View.GONE);
        database.getReference("typing").child(userId).child(otherId).setValue(0);
    }

    /** Images are uploaded encrypted with the pair's key; videos and documents as they are. */
    private void sendFile(Uri uri) {
        // A null MIME type becomes "null", so the file is sent as a document with no extension.
        String mime = "" + getContentResolver().getType(uri);
        // For example, "image/png" gives 1, "video/mp4" gives 2 and "application/pdf" gives 3.
        final int messageType = mime.startsWith("image/") ? 1 : mime.startsWith("video/") ? 2 : 3;
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // The local copy goes to filesDir/otherId/userId_otherId_millis.ext. Its file name is also
        // the storage object name and the message body.
        final File file = copyUriToFile(getFilesDir().getAbsolutePath() + "/" + otherId + "/" + userId + "_" + otherId + "_"
                + System.currentTimeMillis() + (extension == null ? "" : "." + extension), uri, getContentResolver());
        if (!file.exists() || file.length() == 0) {
            return;
        }
        File upload = file;
        String key = keyPrefs.getString(otherId, "");
        if (messageType == 1 && !key.equals("")) {
            // The whole image is read into memory. The encrypted copy goes to the cache folder
            // under the same name and is uploaded, while the plain copy stays in the files folder
            // for this device.
            byte[] data = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(data);
            } catch (IOException e) {
                return;
            }
            upload = new File(getCacheDir(), file.getName());
            encryption.encryptToFile(key, data, upload.getAbsolutePath());
        }
        // Uploads to img_send/userId/otherId/name and sends the message only after the upload
        // succeeds, so a failed upload leaves no message behind.
        FirebaseStorage.getInstance().getReference("img_send").child(userId).child(otherId).child(file.getName())
                .putFile(Uri.fromFile(upload)).addOnSuccessListener(snapshot -> send(file.getName(), "", messageType, "null"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send:
                sendText();
                break;
            case R.id.chat_attach:
                // Any MIME type may be picked; the answer comes back through onActivityResult with
                // request code PICK_FILE.
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("*/*");
                startActivityForResult(pick, PICK_FILE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a Uri are ignored.
        if (requestCode == PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            sendFile(data.getData());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing first stops duplicate rows after a stop and start, because the listener
        // attached next replays every message.
        messages.clear();
        adapter.notifyDataSetChanged();
        conversation.addChildEventListener(messageListener);
        database.getReference("typing").child(otherId).child(userId).addValueEventListener(typingListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both listeners come off here, so no SEEN marks are written and no typing subtitle
        // changes while the screen is not visible.
        conversation.removeEventListener(messageListener);
        database.getReference("typing").child(otherId).child(userId).removeEventListener(typingListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        rhome.setOnlineStatus("ONLINE", userId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        rhome.setOnlineStatus("OFFLINE", userId);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification or from contacts, the home screen is started before the
        // normal back step; ChatTest expects no new activity when from is "".
        if (from.equals("notif") || from.equals("contacts")) {
            startActivity(new Intent(this, rhome.class));
        }
        super.onBackPressed();
    }
}
