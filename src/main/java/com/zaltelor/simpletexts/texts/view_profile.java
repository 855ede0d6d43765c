/*
 * Shows another user's profile and lets the current user unfriend or block them. onCreate picks
 * the theme and reads the signed-in user and the "id" extra. onStart loads the user record, then
 * the privacy record, and fills the fields. The options menu hides unfriend when the two are not
 * friends. Unfriending hands off to UnfriendListener, which reads both ids from this activity, and
 * blocking records the block and then unfriends.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class view_profile extends AppCompatActivity implements View.OnClickListener {
    /**
     * Where the other user's picture is expected in the app cache; it is set in onStart and passed
     * to image_viewer under "name".
     */
    private String cachedImagePath;
    private CircleImageView image_cv;
    private TextView fname, email_tv, phno, gndr;
    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Package-visible so UnfriendListener and ConfirmUnfriendListener can read them.
     */
    String currentUserId, otherUserId;
    
    private void openProfileImage() {
        Intent i = new Intent(this, image_viewer.class);
        i.putExtra("name", cachedImagePath);
        startActivity(i);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    @Override
    public void onClick(View v) {
        // Only the profile picture view is registered with this handler, in onCreate.
        switch (v.getId()) {
            case R.id.vp_imv:
                openProfileImage();
                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sPrefs = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        
        // Any value other than "dark", including the "white" default, selects AppTheme below.
        String theme_name = sPrefs.getString("theme", "white");//get the set theme off from preferences
        
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        } else {
            // Without a signed-in user the screen closes and MainActivity opens in its place.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
        
        // The theme is set before setContentView so the inflated views use it.
        setTheme(theme_name.equals("dark") ? R.style.DarkTheme : R.style.AppTheme);
        setContentView(R.layout.view_profile);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The profile to show is passed by id under the "id" extra.
            otherUserId = extras.getString("id");
        } else finish();
        
        Toolbar tb = findViewById(R.id.tlbar);
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            tb.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        
        fname = findViewById(R.id.vp_fname);
        email_tv = findViewById(R.id.vp_email);
        phno = findViewById(R.id.vp_phno);
        gndr = findViewById(R.id.vp_gndr);
        image_cv = findViewById(R.id.vp_imv);
        image_cv.setOnClickListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile, menu);
        // Checked asynchronously after the menu is built. The unfriend item is hidden only if a
        // friend list exists and lacks the "otherId;" entry, so with no stored list it stays
        // visible.
        database.getReference("friends").child(currentUserId).child("id").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    if (!(dataSnapshot.getValue() + "").contains(otherUserId + ";")) {
                        findViewById(R.id.profile_menu_delt).setVisibility(View.GONE);
                    }
                }
            }
            
            @Override
            public void onCancelled(DatabaseError databaseError) {
            
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.profile_menu_block:
                blockUser();
                break;
            case R.id.profile_menu_delt:
                deleteFriend();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onStart and again whenever the screen returns from a pause, so the
        // ONLINE status is set on each return.
        rhome.setOnlineStatus("ONLINE", currentUserId);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        rhome.setOnlineStatus("ONLINE", currentUserId);
        // For other id u2 this is <cacheDir>/u2.jpg, and the picture below is loaded from this
        // cached file.
        cachedImagePath = getApplicationContext().getCacheDir() + "/" + otherUserId + ".jpg";
        database.getReference("users").child(otherUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The title, picture and text fields are filled only when an action bar exists,
                // since the whole lookup sits inside this check.
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(dataSnapshot.child("uname").getValue() + "");
                    RequestCreator rC = Picasso.get().load(new File(cachedImagePath));
                    // Picasso resizes the cached image to 250 by 250 pixels before putting it into
                    // the circular view.
                    rC.resize(250, 250);
                    rC.into(image_cv);
                    // The privacy record is read only after the user record arrives, so both
                    // snapshots are in scope when the text fields are filled.
                    database.getReference("privacy").child(otherUserId)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override public void onDataChange(DataSnapshot privacySnapshot) {
                                    // Name and gender are always shown; only email and number
                                    // follow the privacy record.
                                    fname.setText(String.format("%s ", dataSnapshot.child("fname").getValue()));
                                    fname.append((CharSequence) dataSnapshot.child("lname").getValue());
                                    gndr.setText((CharSequence) dataSnapshot.child("gndr").getValue());
                                    if (privacySnapshot.getValue() != null) {
                                        // each character is a visibility flag, "0" means the field is shown
                                        String[] privacyFlags = privacySnapshot.getValue().toString().split("");
                                        if (privacyFlags[0].equals("0"))
                                            email_tv.setText((CharSequence) dataSnapshot.child("email").getValue());
                                        else email_tv.setText(R.string.email_hidden);
                                        
                                        if (!privacyFlags[1].equals("0"))
                                            phno.setText(R.string.number_hidden);
                                        else phno.setText((CharSequence) dataSnapshot.child("number").getValue());
                                    } else {
                                        // With no privacy record, both the email and the number
                                        // are shown.
                                        email_tv.setText((CharSequence) dataSnapshot.child("email").getValue());
                                        phno.setText((CharSequence) dataSnapshot.child("number").getValue());
                                    }
                                }
                                
                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                
                                }
                            });
                    
                }
            }
            
            @Override
            public void onCancelled(DatabaseError databaseError) {
            
            }
        });
    }
    
    /**
     * Only reads the current user's friend list here; the edits and deletions happen in
     * UnfriendListener and ConfirmUnfriendListener as each read completes.
     */
    private void deleteFriend() {
        DatabaseReference friends = database.getReference("friends");
        DatabaseReference keys = database.getReference("key");
        DatabaseReference messages = database.getReference("messages");
        DatabaseReference typing = database.getReference("typing");
        friends.child(currentUserId).child("id")
                .addListenerForSingleValueEvent(new UnfriendListener(this,friends,keys,messages,typing));
    }
    
    private void blockUser() {
        // The block is stored as an empty-string value under block/currentId/otherId, and the
        // unfriend then runs as usual.
        database.getReference("block").child(currentUserId).child(otherUserId).setValue("");
        deleteFriend();
    }
}
