/*
 * Mirrors a per-user two-character flag string, stored at "privacy/<uid>" in Firebase Realtime
 * Database, onto two switches and writes changes back. onCreate resolves the signed-in uid,
 * applies the theme and makes this activity the listener for both switches. After reporting the
 * user online, onStart reads the flags once to set the switches, or stores "00" when nothing is
 * there. Each toggle reads the current string again and rewrites only the character belonging to
 * that switch. Every database path and online-status call is keyed by the shared uid field.
 */
package com.zaltelor.simpletexts.texts.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.rhome;

public class privacy extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private FirebaseDatabase database = FirebaseDatabase.getInstance();
    Switch numberSwitch;
    private Switch emailSwitch;
    String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        final FirebaseUser currentUser=mAuth.getCurrentUser();
        if (currentUser != null){
            uid=currentUser.getUid();
        }else {
            finish();
        }
        // The user is reported "ONLINE" through rhome in onCreate, onStart and onResume, so the
        // status is sent again however the screen is re-entered.
        rhome.setOnlineStatus("ONLINE", uid);
        SharedPreferences sessionPref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        String theme = sessionPref.getString("theme", "white");

        // The theme is applied before setContentView so the inflated layout picks it up. A missing
        // key falls back to "white", which selects AppTheme.
        if (theme.equals("dark"))
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.settings_privacy);
        Toolbar toolbar = findViewById(R.id.tlbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Privacy");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        emailSwitch=findViewById(R.id.email_switch);
        // Both switches share this activity as their listener, and onCheckedChanged tells them
        // apart by view id.
        emailSwitch.setOnCheckedChangeListener(this);
        numberSwitch=findViewById(R.id.number_switch);
        numberSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        rhome.setOnlineStatus("ONLINE", uid);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        rhome.setOnlineStatus("ONLINE", uid);
        loadPrivacySettings();
    }

    // The privacy value is two flag characters: the first for the email, the second for the number ("0" = switch on).
    private void loadPrivacySettings(){
        database.getReference("privacy").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing entry is seeded with "00", meaning both flags are on. In that branch
                // the switches keep whatever state the layout gave them.
                if(dataSnapshot.getValue()!=null){
                    String flags=dataSnapshot.getValue().toString();
                    // The listeners are already attached, so any setChecked call here that changes
                    // a switch's state fires onCheckedChanged. That handler then rewrites the flag
                    // it has just read with the same value.
                    if(flags.startsWith("0"))
                        emailSwitch.setChecked(true);
                    else
                        emailSwitch.setChecked(false);
                    // The offset 1 tests the second character. For example, "10" leaves email off
                    // and turns number on. A one-character string gives false here, which turns
                    // the number switch off.
                    if(flags.startsWith("0", 1))
                        numberSwitch.setChecked(true);
                    else
                        numberSwitch.setChecked(false);

                }else{
                    database.getReference("privacy").child(uid).setValue("00");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The current value is fetched first so the other switch's flag is kept. For example, with
        // "01" stored, turning email off writes "1" + "1" = "11". If nothing is stored, the toggle
        // writes nothing.
        database.getReference("privacy").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()!=null){
                    switch (buttonView.getId()){
                        case R.id.email_switch:
                            // Adding the int 0 or 1 to a String produces a string, and
                            // substring(1) keeps every character after the first. For example,
                            // "11" with email checked becomes "01".
                            if(isChecked)
                                database.getReference("privacy").child(uid).setValue(0+dataSnapshot.getValue().toString().substring(1));
                            else
                                database.getReference("privacy").child(uid).setValue(1+dataSnapshot.getValue().toString().substring(1));
                            break;
                        case R.id.number_switch:
                            // substring(0,1) keeps only the email flag and appends the new number
                            // flag, so anything past the second character is dropped. For example,
                            // "01" with number checked becomes "00".
                            if(isChecked)
                                database.getReference("privacy").child(uid).setValue(dataSnapshot.getValue().toString().substring(0,1)+0);
                            else
                                database.getReference("privacy").child(uid).setValue(dataSnapshot.getValue().toString().substring(0,1)+1);
                            break;
                        default:

                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
