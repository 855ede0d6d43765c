/*
 * Builds the add-friend tab: a banner ad, a QR code of the signed-in user's username, a camera
 * scan and a typed-id dialog, and a button that opens contacts. The scan and the dialog both feed
 * sendFriendRequest, which chains two one-shot reads, usernames/<uname> and then
 * friends/<signed-in>/id, before it writes requests/<id>/<signed-in>. Incoming requests are
 * watched by a single RequestsListener. It is attached in setUserVisibleHint, removed in
 * onDestroy, and shows its prompts through requestDialog, a package-visible builder that
 * RequestUserListener overwrites.
 */
package com.zaltelor.simpletexts.texts.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.MultiFormatWriter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.contacts;
import com.zaltelor.simpletexts.texts.rhome;

public class SearchFragment extends Fragment {
    /**
     * Package-visible because RequestUserListener replaces it for every incoming request.
     * onCreateView gives it a first value.
     */
    AlertDialog.Builder requestDialog;
    /**
     * Rebuilt on every click of the add-by-id button, so each dialog gets its own EditText.
     */
    private AlertDialog.Builder idDialog;
    /**
     * Stays null until the tab is first visible. It guards against attaching a second listener and
     * keeps the uid that onDestroy needs to remove it.
     */
    private RequestsListener requestsListener;

    /**
     * Resolves uname through usernames/<uname>/id. It then stores the signed-in id under
     * requests/<id>/<signed-in id>, unless that id is already in the sender's friend string. An
     * unknown username, or no signed-in user, shows "No Such User Found".
     */
    private void sendFriendRequest(String uname) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference("usernames").child(uname).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null uid, meaning nobody is signed in, is reported the same way as an unknown
                // username.
                String loggedIn = FirebaseAuth.getInstance().getUid();
                if (dataSnapshot.getValue() != null && loggedIn != null) {
                    // A missing id child becomes the text "null" through concatenation.
                    String id = "" + dataSnapshot.child("id").getValue();
                    FirebaseDatabase.getInstance().getReference("friends").child(loggedIn).child("id").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Toast toast;
                            // A user with no friend string can always send the request; only the
                            // existing-friend check is skipped.
                            if (dataSnapshot.getValue() != null) {
                                // Example: list "a;b;". For id "b", ";a;b;" contains ";b;", so the
                                // friend message is shown. For id "a", the added leading ';' makes
                                // ";a;" match. Id "ab" does not match "b", because the semicolons
                                // bound the id.
                                String list = dataSnapshot.getValue().toString();
                                // The friend list is one string of ids, each ending in ';', so
                                // membership is tested with contains of ";" + id + ";".
                                if ((";" + list).contains(";" + id + ";"))
                                    toast = Toast.makeText(getActivity(), "The person is already your friend", Toast.LENGTH_SHORT);
                                else {
                                    // The request is keyed by the receiver's and the sender's id
                                    // and holds the sender's id, so requests of several senders wait
                                    // side by side.
                                    FirebaseDatabase.getInstance().getReference("requests").child(id).child(loggedIn).setValue(loggedIn);
                                    toast = Toast.makeText(getActivity(), "Request sent, Ask " + uname + " to accept", Toast.LENGTH_LONG);
                                }
                            } else {
                                // The same write as in the branch above, because with no friend
                                // list there is no membership to test.
                                FirebaseDatabase.getInstance().getReference("requests").child(id).child(loggedIn).setValue(loggedIn);
                                toast = Toast.makeText(getActivity(), "Request sent, Ask " + uname + " to accept", Toast.LENGTH_LONG);
                            }
                            // Each branch creates exactly one Toast, and it is shown here.
                            toast.show();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else
                    Toast.makeText(getActivity(), "No Such User Found", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.search, container, false);
        AdView mAdView = v.findViewById(R.id.adView);
        // The ad request is built with the builder's defaults.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                SearchFragment.this.getActivity();
            }
        });

        // With no signed-in user this becomes the text "null", and that text is used as the path
        // child for the username read below.
        String loggedIn = "" + FirebaseAuth.getInstance().getUid();

        ImageView qrcodearea = v.findViewById(R.id.qrcodearea);
        TextView qrid = v.findViewById(R.id.qrid);
        View scanToFriend = v.findViewById(R.id.scanbtn);
        scanToFriend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without CAMERA permission, this click only asks for it with request code 1 and
                // does not start a scan.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                else {
                    // The scan result comes back through onActivityResult(int, int, Intent) below.
                    com.google.zxing.integration.android.IntentIntegrator integrator = com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(SearchFragment.this);
                    // Restricted to QR codes, with no beep, and with the barcode image kept in the
                    // result.
                    integrator.setDesiredBarcodeFormats(integrator.QR_CODE);
                    integrator.setBeepEnabled(false);
                    integrator.setBarcodeImageEnabled(true);
                    integrator.initiateScan();
                }
            }
        });


        View addFromId = v.findViewById(R.id.scanid);
        addFromId.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A new builder each time, so a second dialog does not reuse the first one's
                // EditText.
                idDialog = null;
                idDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDW));
                idDialog.setMessage("Enter User ID");
                EditText et = new EditText(getActivity());
                et.setTextColor(getResources().getColor(R.color.namecolor_dark));
                idDialog.setView(et);
                idDialog.setNeutralButton("SEND", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refuses an empty entry and the exact text "null". Whitespace-only input
                        // still goes to sendFriendRequest.
                        if (et.getText() != null && !("" + et.getText()).equals("null") && !("" + et.getText()).equals(""))
                            sendFriendRequest("" + et.getText());
                        else
                            Toast.makeText(getActivity(), "Please Enter ID", Toast.LENGTH_SHORT).show();
                    }
                });
                idDialog.create().show();
            }
        });
        // The QR code is a square half the size of the smaller screen side. Example: 1080 by 1920
        // gives 1080 * 50 / 100 = 540 pixels.
        int screenHeight = rhome.screenHeight, screenWidth = rhome.screenWidth;
        final int smallerDimension = screenHeight < screenWidth ? screenHeight : screenWidth;
        // A one-shot read of the signed-in user's username, which becomes both the QR content and
        // the caption.
        FirebaseDatabase.getInstance().getReference("users").child(loggedIn).child("uname").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    try {
                        String uname = "" + dataSnapshot.getValue();
                        MultiFormatWriter writer = new MultiFormatWriter();
                        // Encoding or bitmap errors are caught below and logged, which leaves the
                        // QR area and the caption unset.
                        com.google.zxing.common.BitMatrix bitMatrix = writer.encode(uname, com.google.zxing.BarcodeFormat.QR_CODE, smallerDimension * 50 / 100, smallerDimension * 50 / 100);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                        qrcodearea.setImageBitmap(bitmap);
                        qrid.setText(uname);
                        qrid.setGravity(Gravity.CENTER);

                    } catch (Exception e) {
                        Log.e("texts", "onCreateView: 2" + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });
        // The first builders for both dialogs, themed with AlertDW. Both are replaced before any
        // dialog is shown.
        requestDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDW));
        idDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDW));
        v.findViewById(R.id.contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When the fragment has no activity, the click does nothing.
                if (getActivity() != null) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // Without READ_CONTACTS permission, this click only asks for it with
                        // request code 55 and does not open the contacts screen.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_CONTACTS},
                                55);
                    } else {
                        Intent i = new Intent(getActivity(), contacts.class);
                        startActivity(i);
                    }
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call comes before the scanner's result is parsed.
        super.onActivityResult(requestCode, resultCode, data);
        // A null result is ignored. A result whose getContents() is null shows "Invalid QR Code", and
        // otherwise the scanned text is sent as a username.
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A scanned QR code's text is treated as a username, which matches what this tab encodes
        // into its own QR code.
        if (result != null) {
            if (result.getContents() == null)
                Toast.makeText(getActivity(), "Invalid QR Code", Toast.LENGTH_LONG).show();
            else
                sendFriendRequest(result.getContents());

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Tab visibility drives attachment. Hiding the tab later leaves the listener attached.
        super.setUserVisibleHint(isVisibleToUser);
        // One RequestsListener is attached the first time the tab is visible, and removed in onDestroy.
        if (isVisibleToUser && requestsListener == null) {
            // With no signed-in user, "requests/null" is the path that gets watched.
            String loggedIn = "" + FirebaseAuth.getInstance().getUid();
            requestsListener = new RequestsListener(this, loggedIn);
            // A child listener calls onChildAdded for each request that already exists and then
            // for each new one, so pending requests are prompted as soon as the tab is visible.
            FirebaseDatabase.getInstance().getReference("requests").child(loggedIn).addChildEventListener(requestsListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener from the same path it was added to, rebuilt from the uid stored in
        // the listener.
        if (requestsListener != null)
            FirebaseDatabase.getInstance().getReference("requests").child(requestsListener.uid).removeEventListener(requestsListener);
    }

}
