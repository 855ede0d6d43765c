/*
 * Sign-in entry screen. onCreate branches on the session "completed" flag. A completed session
 * with a signed-in user restores or checks the local chat key and moves to rhome. A completed
 * session with no user is wiped and the activity relaunched. A fresh visitor gets the Google and
 * phone sign-in layout, which onStart wires only when listenersReady is set. Both sign-in paths
 * end the same way: enable node sync, write the contact field, store the uid in session prefs,
 * create a users record if it has no uname, then open setprofile.
 */
package com.zaltelor.simpletexts.texts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zaltelor.simpletexts.texts.model.ChatRecord;
import com.rilixtech.CountryCodePicker;

import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    private Button googleSignInButton, phoneSignInButton;
    private TextView statusText, closePhoneButton;
    private Button sendCodeButton;
    private Intent profileIntent;
    private GoogleSignInClient googleSignInClient;
    private EditText mobileNumberField, codeField;
    /**
     * uid of the signed-in user, set in onCreate. The key listeners read it, so it must be set
     * before they are attached.
     */
    String uid;
    private SharedPreferences sessionPrefs;
    private String fcmToken;
    private CountryCodePicker countryCodePicker;
    /**
     * Set by onCodeSent and null until then. The send-code handler checks it before building a
     * credential.
     */
    private String verificationId;
    private FirebaseAuth firebaseAuth;
    private ConstraintLayout mobileLayout;
    private ConstraintLayout mobileNumberLayout;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks;
    private ConstraintLayout codeLayout;
    /**
     * True only after onCreate has built the sign-in layout. onStart uses it to choose between
     * wiring the sign-in controls and showing login toasts, and the key-setup paths reset it to
     * false.
     */
    boolean listenersReady = false;
    FirebaseDatabase database = FirebaseDatabase.getInstance();

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        // Builds the Firebase credential from the Google ID token alone; the access-token argument
        // is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // Because the listener is bound to this activity, it is dropped if the activity stops
        // first.
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // A failed or empty result leaves the screen unchanged, with no
                            // message.
                            if (task.getResult() != null) {
                                final FirebaseUser user = task.getResult().getUser();
                                enableUserNodes(user, getApplicationContext());
                                statusText.setText("Welcome " + user.getEmail());
                                FirebaseChat.setUserField(user.getEmail(), user.getUid(), "email");
                                // saveTokenForUser reads this uid and writes the messaging token
                                // only when one is stored.
                                sessionPrefs.edit().putString("uid", user.getUid()).apply();

                                // A one-shot read of the user's record decides whether the user is
                                // new.
                                database
                                        .getReference("users")
                                        .child("" + user.getUid())
                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                Object uname = dataSnapshot
                                                        .child("uname")
                                                        .getValue();
                                                // No uname means no profile yet, so a ChatRecord
                                                // with only the email filled in is written. An
                                                // existing record is left untouched.
                                                if (uname == null) {
                                                    database.getReference("users")
                                                            .child("" + user.getUid())
                                                            .setValue(new ChatRecord("", "", "" + user.getEmail(), "", "", ""));
                                                }

                                                // Both new and existing users continue to
                                                // setprofile.
                                                startActivity(profileIntent);
                                                finish();
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                            }
                        }
                    }
                });

    }

    /**
     * Marks the user's messages, key, friends and notification nodes keepSynced, so the Firebase
     * client holds them cached locally and updated.
     */
    public static void enableUserNodes(FirebaseUser user, Context context) {
        DatabaseReference messagesRef = FirebaseDatabase.getInstance().getReference("messages").child(user.getUid());
        DatabaseReference keyRef = FirebaseDatabase.getInstance().getReference("key").child(user.getUid());
        DatabaseReference friendsRef = FirebaseDatabase.getInstance().getReference("friends").child(user.getUid());
        DatabaseReference notificationRef = FirebaseDatabase.getInstance().getReference("notification").child(user.getUid());
        friendsRef.keepSynced(true);
        notificationRef.keepSynced(true);
        messagesRef.keepSynced(true);
        keyRef.keepSynced(true);
    }

    /**
     * Completes phone sign-in with a credential from either auto-verification or a typed code. On
     * success it runs the same steps as the Google path, with the phone number in place of the
     * email.
     */
    private void signInWithPhoneCredential(PhoneAuthCredential credential) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful() && task.getResult() != null) {
                            final FirebaseUser user = task.getResult().getUser();
                            enableUserNodes(user, getApplicationContext());
                            statusText.setText("Welcome " + user.getPhoneNumber());
                            // Stored under the "number" field, where the Google path uses "email".
                            FirebaseChat.setUserField(user.getPhoneNumber(), user.getUid(), "number");


                            sessionPrefs.edit().putString("uid", user.getUid()).apply();

                            database
                                    .getReference("users")
                                    .child("" + user.getUid())
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            Object uname = dataSnapshot
                                                    .child("uname")
                                                    .getValue();
                                            // A new user gets a record with only the phone number
                                            // filled in.
                                            if (uname == null) {
                                                database.getReference("users")
                                                        .child("" + user.getUid())
                                                        .setValue(new ChatRecord("", "", "", "", "" + user.getPhoneNumber(), ""));
                                            }
                                            startActivity(profileIntent);
                                            finish();
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                        } else {
                            //Handling errors
                            statusText.setText("VERIFICATION FAILED");
                            // On failure the code entry is hidden and the number form is emptied
                            // so the user can start over.
                            codeField.setText("");
                            codeLayout.setVisibility(View.GONE);
                            mobileNumberLayout.setVisibility(View.VISIBLE);
                            mobileNumberField.setText("");

                            // mns is the send-number button; it is re-enabled here after
                            // onCodeSent disabled it.
                            findViewById(R.id.mns).setEnabled(true);


                        }
                    }
                });
    }

    /**
     * Requests an SMS code for the full number with a 60-second timeout. Results arrive through
     * verificationCallbacks, which onStart assigns.
     */
    private void startPhoneVerification(String phoneNumber) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                verificationCallbacks
        );
    }

    /**
     * Launches the Google account picker. Its result returns to onActivityResult under request
     * code 12345.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 12345);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code used by startGoogleSignIn is handled.
        if (requestCode == 12345) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in did not succeed, which shows
                // the failure string.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account != null) {
                    firebaseAuthWithGoogle(account);
                }
            } catch (ApiException e) {
                statusText.setText(R.string.gsignfailed);

            }
        }
    }

    /**
     * After the default back handling, System.exit(0) stops the whole process.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAuth = FirebaseAuth.getInstance();
        // Read once here. The anonymous listeners below capture it, and uid is taken from it.
        final FirebaseUser currentuser = firebaseAuth.getCurrentUser();
        if (currentuser != null) {
            uid = currentuser.getUid();
        }
        // Session prefs hold the uid, the theme, and the completed and keychecked flags read
        // below.
        sessionPrefs = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        // The theme is applied before any layout is inflated. "white" is the default when nothing
        // is stored.
        String theme = sessionPrefs.getString("theme", "white");
        if (theme.equals("dark")) {
            this.setTheme(R.style.DarkTheme);
        } else {
            this.setTheme(R.style.AppTheme);
        }
        // A separate preferences file holds the local chat key under "key".
        final SharedPreferences keyPreference = getApplicationContext().getSharedPreferences("key", MODE_PRIVATE);


        // The completed flag selects the returning-user path.
        if (sessionPrefs.getBoolean("completed", false)) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                // Keeps both the stored skey and the user's key node cached, so the one-shot reads
                // below can be served from the local copy.
                FirebaseDatabase.getInstance().getReference("key").child("skey").child(uid).keepSynced(true);
                FirebaseDatabase.getInstance().getReference("key").child(uid).keepSynced(true);
                Log.d("texts", "onCreate: logged in user");
                sessionPrefs.edit().putString("uid", FirebaseAuth.getInstance().getCurrentUser().getUid()).apply();

                // The token arrives asynchronously. saveTokenForUser reads the uid written just
                // above from session prefs.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(instanceIdResult -> {
                    fcmToken = instanceIdResult.getToken();

                    MyFirebaseInstanceIDService.saveTokenForUser(fcmToken, getApplicationContext());
                });
                final String keyValue = "" + keyPreference.getString("key", "");
                // An empty key means this device has no local key yet. KeyCheckListener and
                // KeyValueListener fetch or create it, store it and open rhome.
                if (keyValue.equals("")) {
                    Log.d("texts", "onCreate: no rkey");
                    database
                            .getReference("key")
                            .child("skey")
                            .child(uid)
                            .addListenerForSingleValueEvent(new KeyCheckListener(this, keyPreference, currentuser));
                } else {
                    Log.d("texts", "onCreate: key is present");
                    // A local key exists but keychecked is not set. The cd marker is read to see
                    // whether skey still needs re-encryption under the uid-derived key.
                    if (!sessionPrefs.getBoolean("keychecked", false)) {
                        Log.d("texts", "onCreate: key not checked");
                        database
                                .getReference("key")
                                .child(uid)
                                .child("cd")
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        String cipherKey;
                                        // No cd marker: skey is rewritten from the local key
                                        // decrypted with the fixed literal key, and cd is written.
                                        if (dataSnapshot.getValue() == null) {
                                            cipherKey = "" + ("" + uid.hashCode()).hashCode();
                                            database.getReference("key").child(uid).child("cd").setValue("");
                                            String hashedUid = "" + ("" + uid.hashCode()).hashCode();
                                            database.getReference("key").child("skey").child(uid).setValue(encryption.encrypt(hashedUid, encryption.decrypt("ENCRYPTION_KEY_PLACEHOLDER", keyValue)));

                                        } else {
                                            cipherKey = "" + ("" + uid.hashCode()).hashCode();

                                            // keychecked is set only on this branch, so a device
                                            // whose cd was missing runs this check again on its
                                            // next start.
                                            sessionPrefs.edit().putBoolean("keychecked", true).apply();
                                            if (currentuser != null)
                                                enableUserNodes(currentuser, getApplicationContext());
                                        }

                                        // Runs on both branches and writes skey as the local key
                                        // encrypted with the uid-derived key. In the no-marker
                                        // branch this write comes after the one above.
                                        database.getReference("key").child("skey").child(uid).setValue(encryption.encrypt(cipherKey, keyValue));
                                        // Both branches continue to rhome and close this activity.
                                        startActivity(new Intent(MainActivity.this, rhome.class));
                                        finish();
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                    } else {
                        // The local key is present and already checked, so the user goes straight
                        // to rhome.
                        Log.d("texts", "onCreate: key checked");

                        startActivity(new Intent(MainActivity.this, rhome.class));
                        finish();


                    }
                }
                // Set so onStart shows the login toasts; the sign-in views were never inflated on
                // this path.
                listenersReady = false;

            } else {


                // completed is set but nobody is signed in. The code signs out, wipes both
                // preference files and relaunches with the same intent. Because completed is now
                // cleared, the relaunch takes the fresh sign-in path.
                Log.d("texts", "onCreate: not logged in");
                FirebaseAuth.getInstance().signOut();
                sessionPrefs.edit().clear().apply();
                keyPreference.edit().clear().apply();
                Intent intent = getIntent();
                // finish comes before startActivity, and the relaunched instance runs onCreate
                // from scratch.
                finish();

                startActivity(intent);


            }


        } else {
            // Setup is not completed and nobody is signed in, so the sign-in screen is built.
            if (currentuser == null) {
                setContentView(R.layout.activity_main);
                mobileNumberField = findViewById(R.id.mn);
                codeField = findViewById(R.id.cdf);
                sendCodeButton = findViewById(R.id.cds);
                statusText = findViewById(R.id.st);
                googleSignInButton = findViewById(R.id.gsign);
                codeLayout = findViewById(R.id.codelayout);
                mobileLayout = findViewById(R.id.mobilenumberlayout);

                // Code entry stays hidden until onCodeSent reveals it.
                codeLayout.setVisibility(View.GONE);
                countryCodePicker = findViewById(R.id.countryCodePicker);
                mobileNumberLayout = findViewById(R.id.mnlayout);
                phoneSignInButton = findViewById(R.id.phnobtn);
                closePhoneButton = findViewById(R.id.cls_btn_phone);


                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }

                // The picker text colour follows the theme read earlier: black on the default
                // white, white otherwise.
                if (theme.equals("white")) {
                    countryCodePicker.setTextColor(Color.BLACK);
                } else {
                    countryCodePicker.setTextColor(Color.WHITE);
                }

                // requestIdToken is needed because firebaseAuthWithGoogle builds its credential
                // from the account's ID token, issued for the web client id given here.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.default_web_client_id))
                        .requestEmail()
                        .build();
                googleSignInClient = GoogleSignIn.getClient(MainActivity.this, gso);

                // Both sign-in paths open this intent once the user record has been checked.
                profileIntent = new Intent(MainActivity.this, setprofile.class);
                // Tells onStart to wire the controls looked up above.
                listenersReady = true;
            } else {
                // Signed in but setup not completed, so the user resumes at setprofile.
                finish();

                startActivity(new Intent(MainActivity.this, setprofile.class));
            }
        }

    }

    /**
     * Runs after onCreate and on each return to the foreground. Handlers are attached again on
     * every start, each replacing the previous listener on its view.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d("texts", "onStart: cont " + listenersReady);

        if (listenersReady) {
            closePhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps back from the phone form to the main login choices.
                    ConstraintLayout loginLayout = findViewById(R.id.loginlayout);
                    if (loginLayout != null) {
                        loginLayout.setVisibility(View.VISIBLE);
                        mobileLayout.setVisibility(View.GONE);

                    }


                }
            });
            // Shows the phone form in place of the login choices.
            phoneSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConstraintLayout loginLayout = findViewById(R.id.loginlayout);
                    if (loginLayout != null) {
                        loginLayout.setVisibility(View.GONE);
                        mobileLayout.setVisibility(View.VISIBLE);


                    }


                }
            });


            googleSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGoogleSignIn();
                }
            });

            sendCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty code only prompts. Otherwise a verificationId from onCodeSent is
                    // needed; without one, the form returns to number entry.
                    if (codeField.getText().toString().equals(""))
                        statusText.setText("PLEASE ENTER THE CODE");
                    else {
                        statusText.setText("SIGNING IN");
                        if (verificationId != null) {
                            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, codeField.getText().toString());
                            signInWithPhoneCredential(credential);

                        } else {
                            codeField.setText("");
                            codeLayout.setVisibility(View.GONE);
                            mobileLayout.setVisibility(View.VISIBLE);
                            mobileNumberField.setText("");

                        }


                    }
                }
            });
            findViewById(R.id.mns).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepts 8 to 13 characters of local number. For example, a 10-digit entry
                    // with +1 selected is sent as +1 followed by those digits.
                    if (mobileNumberField.getText().toString().length() >= 8 && mobileNumberField.getText().toString().length() <= 13) {
                        String phone = countryCodePicker.getSelectedCountryCodeWithPlus() + mobileNumberField.getText();


                        startPhoneVerification(phone);

                    } else {
                        statusText.setText("PLEASE ENTER CORRECT MOBILE NUMBER");
                        codeLayout.setVisibility(View.GONE);

                    }


                }
            });
            // startPhoneVerification passes these callbacks, so a number can be sent only after
            // onStart has assigned them.
            verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    // Called when the number is verified without a typed code; signs in directly
                    // with that credential.
                    statusText.setText("CODE RECEIVED");
                    Toast.makeText(MainActivity.this, "Code rcvd", Toast.LENGTH_SHORT).show();

                    findViewById(R.id.mns).setEnabled(false);

                    codeField.requestFocus();
                    signInWithPhoneCredential(credential);

                }

                // Re-enables the send-number button so another number can be tried.
                @Override
                public void onVerificationFailed(FirebaseException e) {
                    Log.e("texts", "FAILED    onVerificationFailed   ", e);
                    statusText.setText("VERIFICATION FAILED");
                    Toast.makeText(MainActivity.this, "failed " + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                    findViewById(R.id.mns).setEnabled(true);
                }

                @Override
                public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {


                    // The send-number button is disabled while a code is pending. The
                    // verificationId kept here is what the send-code handler combines with the
                    // typed code.
                    findViewById(R.id.mns).setEnabled(false);
                    statusText.setText("Code Sent" + " \n " + "Waiting For it to receive");
                    codeLayout.setVisibility(View.VISIBLE);
                    mobileNumberLayout.setVisibility(View.GONE);
                    // This local variable refers to the same view as the codeField field.
                    EditText codeField = findViewById(R.id.cdf);
                    codeField.performClick();
                    codeField.requestFocus();
                    verificationId = sentVerificationId;
                    Toast.makeText(MainActivity.this, "Code sent", Toast.LENGTH_SHORT).show();

                }
            };
        }else {
            // Taken when onCreate did not build the sign-in screen. Only progress toasts are
            // shown, and any exception from them is logged to Crashlytics.
            try {
                Toast.makeText(getApplicationContext(), "Checking Encryption,This will be only done on first time login", Toast.LENGTH_LONG).show();
                Toast.makeText(getApplicationContext(), "Logging In..", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Crashlytics.log("onStart: " + e.getLocalizedMessage());
            }
        }


    }


}
