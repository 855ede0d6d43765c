/*
 * Collects a signed-in user's profile, and once every field is stored it loads or creates the
 * user's key and marks setup complete. onCreate sends the user to the splash screen if nobody is
 * signed in, or to the home screen if the session is already marked "completed"; otherwise it
 * binds the form. onStart calls loadProfile, which listens to users/<uid>, fills in and locks each
 * stored field, and starts key handling when all six are present. The key is read from the
 * key/skey node or generated, cached in the "key" preferences, then finishSetup runs key exchanges
 * with friends and returns to the splash screen. The submit button validates the form and passes
 * it to FirebaseChat.registerUser.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.security.SecureRandom;
import java.util.Locale;

public class setprofile extends AppCompatActivity implements View.OnClickListener {

    private Intent splashIntent;
    private FirebaseUser user;
    private String uid;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText username;
    private Spinner gender;
    private EditText phone;
    private DatabaseReference usersRef;
    private SharedPreferences sessionPrefs;
    private SharedPreferences keyPrefs;
    private Intent homeIntent;
    /**
     * Filled in by the instance-ID callback in onCreate, so it can still be null while the rest of
     * the activity runs.
     */
    private String token;
    /**
     * Key cached in the "key" preferences, read in onCreate; empty text if none is stored. It is
     * passed to finishSetup only when "keychecked" is already set.
     */
    private String keyValue;

    /**
     * Reads friends/<uid>/id once as a ";"-separated list of friend ids. For each id that has no
     * key in keyPrefs it calls encryption.setupKeyExchange with this user's key. While handling
     * the last id it marks the session completed and restarts the splash screen. With "a;b", l is
     * 0 for "a" and 1 for "b", so completion happens after the call for "b". The method is static,
     * so the activity is passed in for navigation.
     */
    private static void finishSetup(String uid, SharedPreferences sessionPrefs, SharedPreferences keyPrefs, String key, setprofile activity) {
        FirebaseDatabase.getInstance().getReference("friends").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // Concatenating with "" turns the stored value into text, so a missing child
                    // becomes the text "null".
                    String friends = "" + dataSnapshot.child("id").getValue();
                    String[] friendIds = friends.split(";");
                    if (friendIds != null && friendIds.length > 0) {
                        int l = 0;
                        for (String friendId : friendIds) {
                            // keyPrefs maps each friend id to a key, and the default "null" marks
                            // a friend with no key yet.
                            String friendKey = "" + keyPrefs.getString(friendId, "null");
                            if (friendKey.equals("null")) {
                                encryption.setupKeyExchange(key, friendId, keyPrefs);
                            }
                            // Completion runs after the last setupKeyExchange call returns, not
                            // after any exchange has finished.
                            if (l == friendIds.length - 1) {
                                // commit writes synchronously and reports success, so the splash
                                // screen is started only after "completed" is stored; the splash
                                // screen reads that flag to choose where to go.
                                boolean sessionUpdated = sessionPrefs.edit().putBoolean("completed", true).commit();
                                if (sessionUpdated) {
                                    activity.startActivity(new Intent(activity, splash_screen.class));
                                    activity.finish();
                                }
                            }
                            l++;
                        }
                    } else {
                        //No friends added
                        sessionPrefs.edit().putBoolean("completed", true).apply();
                        activity.startActivity(new Intent(activity, splash_screen.class));
                        activity.finish();
                    }
                } else {
                    //Friends data does not exist
                    sessionPrefs.edit().putBoolean("completed", true).apply();
                    activity.startActivity(new Intent(activity, splash_screen.class));
                    activity.finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs only when the Firebase account has a phone number or an email. Every empty field gets a
     * red hint and adds one to invalidFields, and nothing is sent unless the count stays at zero.
     * For example, a typed phone "12345" has 5 characters, so a toast is shown, the count becomes
     * 1 and registerUser is not called.
     */
    private void submitProfile(){
        if ((user.getPhoneNumber() != null) || (user.getEmail() != null)) {
            int invalidFields = 0;
            if (firstName.getText().toString().equals("")) {
                firstName.setHintTextColor(Color.RED);
                invalidFields++;
            }
            if (lastName.getText().toString().equals("")) {
                lastName.setHintTextColor(Color.RED);
                invalidFields++;
            }
            if (email.getText().toString().equals("")) {
                email.setHintTextColor(Color.RED);
                invalidFields++;
            }
            if (phone.getText().toString().equals("")) {
                phone.setHintTextColor(Color.RED);
                invalidFields++;
            } else {
                // The length rule is for a typed number; the locked one was verified at sign-in.
                if (phone.isEnabled() && (phone.getText().length() < 10 || phone.getText().length() > 13)) {
                    Toast.makeText(this, "ENTER A VALID PHONE NUMBER", Toast.LENGTH_SHORT).show();
                    invalidFields++;
                }
            }
            if (username.getText().toString().equals("")) {
                username.setHintTextColor(Color.RED);
                invalidFields++;
            }
            if (invalidFields == 0) {
                String emailAddress;
                String phoneNumber;
                // The account's own email and phone number take priority over what was typed; the
                // typed values are used only when the account has none.
                if (user.getEmail() == null || user.getEmail().equals("")) {
                    emailAddress = "" + email.getText();
                } else {
                    emailAddress = user.getEmail();
                }
                if (user.getPhoneNumber() == null || user.getPhoneNumber().equals("")) {
                    phoneNumber = "" + phone.getText();
                } else {
                    phoneNumber = user.getPhoneNumber();
                }
                // "" + ... turns each Editable and the selected spinner item into a String.
                FirebaseChat.registerUser("" + uid, "" + firstName.getText(), "" + lastName.getText(), "" + gender.getSelectedItem(), "" + emailAddress, "" + phoneNumber, "" + username.getText(), getApplicationContext());
            }
        }
    }

    /**
     * addValueEventListener fires once with the current data and again on every later change to
     * users/<uid>, so the form is checked again whenever the record changes. Each of the six
     * fields counts as missing if it is absent (read as "null") or empty; otherwise it is shown
     * and locked against editing.
     */
    private void loadProfile() {
        usersRef.child(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String fn = "" + dataSnapshot.child("fname").getValue();
                String ln = "" + dataSnapshot.child("lname").getValue();
                String emailAddress = "" + dataSnapshot.child("email").getValue();
                String gndr = "" + dataSnapshot.child("gndr").getValue();
                String number = "" + dataSnapshot.child("number").getValue();
                String un = "" + dataSnapshot.child("uname").getValue();

                int missingFields = 0;
                if (fn.equals("null") || fn.equals("")) {
                    missingFields++;
                } else {
                    firstName.setText(fn);
                    firstName.setEnabled(false);
                }
                if (ln.equals("null") || ln.equals("")) {
                    missingFields++;
                } else {
                    lastName.setText(ln);
                    lastName.setEnabled(false);
                }
                if (emailAddress.equals("null") || emailAddress.equals("")) {
                    missingFields++;
                } else {
                    email.setText(emailAddress);
                    email.setEnabled(false);
                }
                if (gndr.equals("null") || gndr.equals("")) {
                    missingFields++;
                } else {
                    // Maps the stored gender to spinner positions 0 and 1; any other stored value
                    // selects position 2.
                    switch (gndr) {
                        case "MALE":
                            gender.setSelection(0);
                            break;
                        case "FEMALE":
                            gender.setSelection(1);
                            break;
                        default:
                            gender.setSelection(2);
                            break;
                    }
                    gender.setEnabled(false);
                }
                if (number.equals("null") || number.equals("")) {
                    missingFields++;
                } else {
                    phone.setText(number);
                    phone.setEnabled(false);
                }
                if (un.equals("null") || un.equals("")) {
                    missingFields++;
                } else {
                    username.setText(un);
                    username.setEnabled(false);
                }


                // All six fields are stored, so setup can move on to the key.
                if (missingFields == 0) {
                    MainActivity.enableUserNodes(user, getApplicationContext());
                    // Uses the "keychecked" flag in the key preferences. When it is set, the
                    // cached keyValue is used without reading the database.
                    if (keyPrefs.getBoolean("keychecked", false)) {
                        finishSetup(uid, sessionPrefs, keyPrefs, keyValue, setprofile.this);
                    } else {

                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        // Two reads in a row: first the encrypted key under key/skey/<uid>, then
                        // the cd marker under key/<uid>; the marker decides which cipher key
                        // decrypts the first value.
                        database.getReference("key").child("skey").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                database.getReference("key").child(uid).child("cd").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot cdSnapshot) {
                                        String cipherKey;
                                        // A missing cd marker means the stored key is still
                                        // encrypted with the legacy cipher key. Writing an empty
                                        // cd marks it as migrated, so this branch runs once per
                                        // user.
                                        if (cdSnapshot.getValue() == null) {
                                            // stored key is still under the legacy key: re-encrypt it with the uid-derived key
                                            cipherKey = "LEGACY_KEY_PLACEHOLDER";
                                            database.getReference("key").child(uid).child("cd").setValue("");
                                            // The uid-derived cipher key hashes the uid's decimal
                                            // hashCode text a second time. For the uid "a",
                                            // hashCode is 97 and "97".hashCode() is 57*31+55 =
                                            // 1822, giving "1822". textsweb derives its key the
                                            // same way.
                                            String hashedUid = "" + ("" + ("" + uid.hashCode()).hashCode());
                                            database.getReference("key").child("skey").child(uid).setValue(encryption.encrypt(hashedUid, encryption.decrypt(cipherKey, "" + dataSnapshot.getValue())));
                                        } else {
                                            cipherKey = "" + ("" + ("" + uid.hashCode()).hashCode());
                                        }
                                        String key;
                                        if (dataSnapshot.getValue() != null) {
                                            key = "" + dataSnapshot.getValue();
                                            // Trims the stored text and ends it with exactly one
                                            // newline before decrypting.
                                            key = key.trim() + "\n";
                                            key = encryption.decrypt(cipherKey, key);
                                        } else {
                                            // No stored key: draws a number from 0 to 999 and
                                            // zero-pads it to three digits, so 7 becomes "007". It
                                            // is then saved encrypted with the uid-derived cipher
                                            // key.
                                            key = String.format(Locale.US, "%03d", new SecureRandom().nextInt(1000));
                                            database.getReference("key").child("skey").child(uid).setValue(encryption.encrypt("" + ("" + ("" + uid.hashCode()).hashCode()), key));
                                        }
                                        // commit is synchronous, so finishSetup runs only after
                                        // the key is stored locally.
                                        if (keyPrefs.edit().putString("key", key).commit()) {
                                            finishSetup(uid, sessionPrefs, keyPrefs, key, setprofile.this);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                    }
                } else {
                    // Exactly one of the six fields is stored. The progress bar is hidden so the
                    // form can be filled in.
                    if (missingFields == 5) {
                        findViewById(R.id.setprofile_pbar).setVisibility(View.GONE);
                        // These checks match only a stored empty string; an absent child reads as
                        // "null" and does not match.
                        if (emailAddress.equals(""))
                        {
                            phone.setText(number);
                            phone.setEnabled(false);
                        }
                        if (number.equals(""))
                        {
                            email.setText(emailAddress);
                            email.setEnabled(false);
                        }
                    } else {
                        // Some, but not five, fields are missing: hide the progress bar and leave
                        // the unlocked fields for the user.
                        findViewById(R.id.setprofile_pbar).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        FirebaseAuth.getInstance().signOut();
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.so) {
            // Clears every session preference, including theme and "completed". Sign-out and
            // navigation happen only if the commit succeeds.
            boolean signedout = sessionPrefs.edit().clear().commit();
            if (signedout) {
                FirebaseAuth.getInstance().signOut();
                finish();
                startActivity(splashIntent);
            }
        } else if (v.getId() == R.id.sv) {
            submitProfile();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionPrefs = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        keyPrefs = getApplicationContext().getSharedPreferences("key", MODE_PRIVATE);

        String theme = sessionPrefs.getString("theme", "white");
        keyValue = keyPrefs.getString("key", "");

        // The theme is applied before setContentView, because Android uses the active theme when
        // it inflates the layout.
        setTheme(theme.equals("dark") ? R.style.DarkTheme : R.style.AppTheme);
        homeIntent = new Intent(this, rhome.class);
        splashIntent = new Intent(this, splash_screen.class);
        // The token is fetched asynchronously and saved whenever it arrives, even if this activity
        // finishes just below.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
            if (result != null) {
                token = result.getToken();
                MyFirebaseInstanceIDService.saveTokenForUser(token, getApplicationContext());
            }
        });

        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            finish();
            startActivity(splashIntent);
            return;
        }

        // Setup already completed: skip the form and go straight to the home screen.
        if (sessionPrefs.getBoolean("completed", false)) {
            finish();
            startActivity(homeIntent);
        } else {
            setContentView(R.layout.profile);
            Toolbar toolbar = findViewById(R.id.tlbar);
            setSupportActionBar(toolbar);
            user = FirebaseAuth.getInstance().getCurrentUser();
            usersRef = FirebaseDatabase.getInstance().getReference("users");
            uid = user.getUid();
            firstName = findViewById(R.id.fname);
            lastName = findViewById(R.id.lname);
            gender = findViewById(R.id.g);
            email = findViewById(R.id.email);
            phone = findViewById(R.id.ph);
            username = findViewById(R.id.unameet);
            Button signOutButton = findViewById(R.id.so);
            Button submitButton = findViewById(R.id.sv);
            signOutButton.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            TextView textView = findViewById(R.id.tc);
            // Makes links in this text view clickable.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // loadProfile runs on each start, after onCreate has bound the views it fills in.
        loadProfile();
    }
}
