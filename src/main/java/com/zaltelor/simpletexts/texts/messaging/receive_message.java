/*
 * Share target that sends shared text or images to one chosen friend. onCreate applies the theme,
 * builds the friend list and records the share intent's action, type and payload. onStart loads
 * the friend ids and then each friend's profile into that list. Tapping a row's send button either
 * sends the text straight away, encrypted when a key is stored for that friend, or uploads each
 * image to Firebase Storage; UploadListener and UploadSuccessListener then post the chat message.
 * Online status is set to ONLINE in onCreate and onStart and to OFFLINE in onPause.
 */
package com.zaltelor.simpletexts.texts.messaging;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.UploadTask;
import com.zaltelor.simpletexts.texts.FirebaseChat;
import com.zaltelor.simpletexts.texts.MainActivity;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.adapter.ReceiverAdapter;
import com.zaltelor.simpletexts.texts.encryption;
import com.zaltelor.simpletexts.texts.rhome;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class receive_message extends AppCompatActivity {
    private String userId;
    private ReceiverAdapter adapter;
    /**
     * Read once when the activity object is created; the click handler falls back to it if userId
     * is still null.
     */
    private final FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
    private ArrayList<Uri> uriList;
    private Uri singleUri;
    private String action;
    private String mimeType;
    /**
     * Each row is {id, name, username}. The list starts with one row of empty strings so it has an
     * entry before the friends arrive; onStart clears it only when the friends node has a value.
     */
    private final List<String[]> friends = new ArrayList<>(Collections.singleton(new String[]{"", "", ""}));
    /**
     * Defaults to "" so the header check at the end of onCreate works when no text was shared.
     */
    private String sharedText = "";
    private final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.msgr_send) {
                // The button's tag is read as the receiver's user id.
                final String receiver = "" + view.getTag();
                if (userId == null)
                    if (currentUser != null)
                        userId = currentUser.getUid();
                // Any text/ type takes this path, but only exact text/plain fills sharedText in
                // onCreate, so other text types send "".
                if (mimeType.startsWith("text/")) {
                    SharedPreferences prefs = getApplicationContext().getSharedPreferences("key", Context.MODE_PRIVATE);
                    // Encrypted only once the pair key is there; otherwise sent plain, marked "null".
                    final boolean hasKey = !prefs.getString(receiver, "").equals("");
                    final String encrypted = hasKey ? encryption.encrypt(prefs.getString(receiver, ""), "" + sharedText) : sharedText;
                    FirebaseDatabase.getInstance().getReference("tokenid").child(receiver).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                String tokenId = "" + dataSnapshot.getValue();
                                // finish runs only after a token is found. With no token, nothing
                                // is sent and the screen stays open.
                                FirebaseChat.sendMessage("" + userId, receiver, "" + encrypted, "", 0, hasKey ? "" : "null", "", tokenId);
                                finish();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                        //UPLOAD EACH FILE, ONLY THE LAST ONE CLOSES THE SCREEN
                        for (int i = 0; i < uriList.size(); i++) {
                            // Every upload gets flag 1 except the last index, which gets 0. For
                            // three URIs the flags are 1, 1, 0, so the screen closes when the
                            // third file's message is sent, whatever the state of the other two.
                            if (i == uriList.size() - 1) {
                                uploadFile(receiver, userId, uriList.get(i), 0);
                            } else
                                uploadFile(receiver, userId, uriList.get(i), 1);
                        }
                    } else uploadFile(receiver, userId, singleUri, 0);
                }
            }
        }
    };

    private void handleUri(Uri uri) {
    }

    private void uploadFile(final String receiver, final String userId, Uri imageUri, final int finishFlag) {
        String mime = "";
        // A null URI, or one with no scheme, leaves mime as "". That still passes the null check
        // and gives a file name with no extension.
        if (imageUri != null) {
            if (imageUri.getScheme() != null) {
                // content: URIs ask the ContentResolver for the type. Other schemes map the URL's
                // lowercased file extension through MimeTypeMap.
                if (imageUri.getScheme().equals("content")) {
                    ContentResolver resolver = getApplicationContext().getContentResolver();
                    mime = resolver.getType(imageUri);
                } else {
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
                }
            }
        }
        // A null type, from an unknown content type or extension, skips the upload without telling
        // the user.
        if (mime != null) {
            // The copy is written to filesDir/<receiver>/<userId>_<receiver>_<millis><ext>, where
            // ext comes from replacing "image/" in the type. For example, image/png gives .png, so
            // the name ends like _123.png.
            File file = main.copyUriToFile(getFilesDir().getAbsolutePath() + "/" + receiver + "/" + userId + "_" + receiver + "_" + System.currentTimeMillis() + mime.replace("image/", "."), imageUri, getContentResolver());
            // Only a copy that exists and is non-empty is uploaded; otherwise nothing happens.
            if (file.exists() && file.length() > 0) {
                StorageTask uploadTask = FirebaseStorage.getInstance().getReference("img_send").child(userId).child(receiver).child(file.getName()).putFile(Uri.fromFile(file.getAbsoluteFile()));
                uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        // This toast is shown on every progress event, not just once.
                        Toast.makeText(receive_message.this, "Uploading Please wait.....", Toast.LENGTH_SHORT).show();
                    }
                });
                // On success, UploadListener looks up the receiver's token and sends the message;
                // finishFlag is carried along with it.
                uploadTask.addOnSuccessListener(new UploadListener(this, receiver, userId, file, finishFlag));
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(receive_message.this, "Upload failed", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(currentUser!=null)
            userId = currentUser.getUid();
        else{
            finish();
            startActivity(new Intent(this, MainActivity.class));

        }
        rhome.setOnlineStatus("ONLINE", userId);
        // The theme comes from the "session" preferences, defaulting to white. It must be set
        // before setContentView to apply to the inflated layout.
        String theme = this.getApplicationContext().getSharedPreferences("session", android.content.Context.MODE_PRIVATE).getString("theme", "white");
        if (theme.equals("dark")) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.AppTheme);
        }
        setContentView(R.layout.messaging_receiver);
        setSupportActionBar(findViewById(R.id.tlbar));

        final LinearLayoutManager lLayout = new LinearLayoutManager(receive_message.this);

        // The adapter holds this same friends list object, so rows added in onStart appear after
        // notifyDataSetChanged.
        adapter = new ReceiverAdapter(getApplicationContext(), friends, sendClickListener);
        RecyclerView rView = findViewById(R.id.msgr_rv);
        TextView share_header = findViewById(R.id.m_r_tv);
        rView.setLayoutManager(lLayout);
        rView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        rView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(receive_message.this, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL));
        rView.setAdapter(adapter);

        Intent intent = getIntent();
        // action and mimeType are kept for the click handler, which uses them to choose between
        // the text path and the upload path.
        action = intent.getAction();
        mimeType = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && mimeType != null) {
            if ("text/plain".equals(mimeType)) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // Handle text being sent
            } else if (mimeType.startsWith("image/")) {
                // A single share keeps a URI only for image types; other types leave singleUri
                // null.
                singleUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                handleUri(singleUri); // Handle single image being sent
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType != null) {
            // Handle multiple images being sent
            share_header.setText(R.string.image);
            if (mimeType.startsWith("image/")) {
                // Only image/ multiple shares fill uriList.
                uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            }
        }
        // When text was shared, the header quotes it, as in "Send message : hi to".
        if (!sharedText.equals(""))
            share_header.setText(String.format("Send message : %s to", sharedText));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the ONLINE writes in onCreate and onStart.
        rhome.setOnlineStatus("OFFLINE", userId);

    }

    @Override
    protected void onStart() {
        super.onStart();
        rhome.setOnlineStatus("ONLINE",userId);
        FirebaseDatabase.getInstance().getReference("friends").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // Clearing on each onStart removes the placeholder row and keeps a restart
                    // from adding the friends a second time.
                    friends.clear();
                    // The friends value is parsed through its string form: braces and "id=" are
                    // removed and the rest is split on ";". For a value printed as {id=a;b;c},
                    // this yields a, b and c.
                    String[] friendIds = dataSnapshot.getValue().toString().replaceAll("[{}]", "").replaceAll("id=", "").split(";");
                    for (final String id : friendIds) {
                        // Each profile is fetched in its own request, so rows are added in the
                        // order the replies arrive.
                        FirebaseDatabase.getInstance().getReference("users").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getValue() != null) {
                                    // A missing fname or lname shows as "null" in the name,
                                    // because a null value is concatenated as that text.
                                    String name = dataSnapshot.child("fname").getValue() + " " +
                                            dataSnapshot.child("lname").getValue();
                                    String userName = "" + dataSnapshot.child("uname").getValue();
                                    friends.add(new String[]{id, name, userName});
                                    adapter.notifyDataSetChanged();

                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
