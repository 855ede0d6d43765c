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

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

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
    private String token;
    private String keyValue;

    private static void finishSetup(String uid, SharedPreferences sessionPrefs, SharedPreferences keyPrefs, String key, setprofile context) {
        FirebaseDatabase.getInstance().getReference("friends").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    String friends = "" + dataSnapshot.child("id").getValue();
                    String[] frid = friends.split(";");
                    if (frid != null && frid.length > 0) {
                        int l = 0;
                        for (String r : frid) {
                            String frkey = "" + keyPrefs.getString(r, "null");
                            if (frkey.equals("null")) {
                                encryption.setupKeyExchange(key, r, keyPrefs);
                            }
                            if (l == frid.length - 1) {
                                boolean sesionupdated = sessionPrefs.edit().putBoolean("completed", true).commit();
                                if (sesionupdated) {
                                    context.startActivity(new Intent(context, splash_screen.class));
                                    context.finish();
                                }
                            }
                            l++;
                        }
                    } else {
                        //No friends added
                        sessionPrefs.edit().putBoolean("completed", true).apply();
                        context.startActivity(new Intent(context, splash_screen.class));
                        context.finish();
                    }
                } else {
                    //Friends data does not exist
                    sessionPrefs.edit().putBoolean("completed", true).apply();
                    context.startActivity(new Intent(context, splash_screen.class));
                    context.finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void submitProfile(){
        if ((user.getPhoneNumber() != null) || (user.getEmail() != null)) {
            int m = 0;
            if (firstName.getText().toString().equals("")) {
                firstName.setHintTextColor(Color.RED);
                m++;
            }
            if (lastName.getText().toString().equals("")) {
                lastName.setHintTextColor(Color.RED);
                m++;
            }
            if (email.getText().toString().equals("")) {
                email.setHintTextColor(Color.RED);
                m++;
            }
            if (phone.getText().toString().equals("")) {
                phone.setHintTextColor(Color.RED);
                m++;
            } else {
                // The length rule is for a typed number; the locked one was verified at sign-in.
                if (phone.isEnabled() && (phone.getText().length() < 10 || phone.getText().length() > 13)) {
                    Toast.makeText(this, "ENTER A VALID PHONE NUMBER", Toast.LENGTH_SHORT).show();
                    m++;
                }
            }
            if (username.getText().toString().equals("")) {
                username.setHintTextColor(Color.RED);
                m++;
            }
            if (m == 0) {
                String email1;
                String phone1;
                if (user.getEmail() == null || user.getEmail().equals("")) {
                    email1 = "" + email.getText();
                } else {
                    email1 = user.getEmail();
                }
                if (user.getPhoneNumber() == null || user.getPhoneNumber().equals("")) {
                    phone1 = "" + phone.getText();
                } else {
                    phone1 = user.getPhoneNumber();
                }
                FirebaseChat.registerUser("" + uid, "" + firstName.getText(), "" + lastName.getText(), "" + gender.getSelectedItem(), "" + email1, "" + phone1, "" + username.getText(), getApplicationContext());
            }
        }
    }

    private void loadProfile() {
        usersRef.child(uid).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String fn = "" + dataSnapshot.child("fname").getValue();
                String ln = "" + dataSnapshot.child("lname").getValue();
                String email1 = "" + dataSnapshot.child("email").getValue();
                String gndr = "" + dataSnapshot.child("gndr").getValue();
                String nb = "" + dataSnapshot.child("number").getValue();
                String un = "" + dataSnapshot.child("uname").getValue();

                int m = 0;
                if (fn.equals("null") || fn.equals("")) {
                    m++;
                } else {
                    firstName.setText(fn);
                    firstName.setEnabled(false);
                }
                if (ln.equals("null") || ln.equals("")) {
                    m++;
                } else {
                    lastName.setText(ln);
                    lastName.setEnabled(false);
                }
                if (email1.equals("null") || email1.equals("")) {
                    m++;
                } else {
                    email.setText(email1);
                    email.setEnabled(false);
                }
                if (gndr.equals("null") || gndr.equals("")) {
                    m++;
                } else {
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
                if (nb.equals("null") || nb.equals("")) {
                    m++;
                } else {
                    phone.setText(nb);
                    phone.setEnabled(false);
                }
                if (un.equals("null") || un.equals("")) {
                    m++;
                } else {
                    username.setText(un);
                    username.setEnabled(false);
                }


                if (m == 0) {
                    MainActivity.enableUserNodes(user, getApplicationContext());
                    if (keyPrefs.getBoolean("keychecked", false)) {
                        finishSetup(uid, sessionPrefs, keyPrefs, keyValue, setprofile.this);
                    } else {

                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        database.getReference("key").child("skey").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                database.getReference("key").child(uid).child("cd").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot0) {
                                        String cd;
                                        if (dataSnapshot0.getValue() == null) {
                                            // stored key is still under the legacy key: re-encrypt it with the uid-derived key
                                            cd = "LEGACY_KEY_PLACEHOLDER";
                                            database.getReference("key").child(uid).child("cd").setValue("");
                                            String hashedUid = "" + ("" + ("" + uid.hashCode()).hashCode());
                                            database.getReference("key").child("skey").child(uid).setValue(encryption.encrypt(hashedUid, encryption.decrypt(cd, "" + dataSnapshot.getValue())));
                                        } else {
                                            cd = "" + ("" + ("" + uid.hashCode()).hashCode());
                                        }
                                        String key;
                                        if (dataSnapshot.getValue() != null) {
                                            key = "" + dataSnapshot.getValue();
                                            key = key.trim() + "\n";
                                            key = encryption.decrypt(cd, key);
                                        } else {
                                            key = String.format(Locale.US, "%03d", new SecureRandom().nextInt(1000));
                                            database.getReference("key").child("skey").child(uid).setValue(encryption.encrypt("" + ("" + ("" + uid.hashCode()).hashCode()), key));
                                        }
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
                    if (m == 5) {
                        findViewById(R.id.setprofile_pbar).setVisibility(View.GONE);
                        if (email1.equals(""))
                        {
                            phone.setText(nb);
                            phone.setEnabled(false);
                        }
                        if (nb.equals(""))
                        {
                            email.setText(email1);
                            email.setEnabled(false);
                        }
                    } else {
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

        setTheme(theme.equals("dark") ? R.style.DarkTheme : R.style.AppTheme);
        homeIntent = new Intent(this, rhome.class);
        splashIntent = new Intent(this, splash_screen.class);
        final FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        firebaseInstanceId.getInstanceId().addOnSuccessListener((OnSuccessListener<InstanceIdResult>) result -> {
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
            Button signoutbtn = findViewById(R.id.so);
            Button sbmtbtn = findViewById(R.id.sv);
            signoutbtn.setOnClickListener(this);
            sbmtbtn.setOnClickListener(this);
            TextView textView = findViewById(R.id.tc);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadProfile();
    }
}
