/*
 * Links a web session by scanning a QR code. The scan button either asks for the camera permission
 * (request code 1) or starts a QR-only scan. The scan result comes back through onActivityResult.
 * If the scanned text is a single node name, the activity writes a map to webdata/<code> holding
 * the uid and a uid-derived key encrypted with the scanned code.
 */
package com.zaltelor.simpletexts.texts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

public class textsweb extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
            } else {
                String webkey = result.getContents();
                // The code names one node under webdata; a code that is not a single key is not a web code.
                if (!webkey.matches("[^/.#$\\[\\]]+")) {
                    Toast.makeText(this, "Result Not Found", Toast.LENGTH_LONG).show();
                } else if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // Derives the same key as setprofile: the uid's hashCode as text, hashed
                    // again. For the uid "a", this gives "97" and then "1822".
                    String hashKey = "";
                    hashKey += "" + FirebaseAuth.getInstance().getCurrentUser().getUid();
                    hashKey = "" + hashKey.hashCode();
                    hashKey = "" + hashKey.hashCode();
                    HashMap<String, String> data = new HashMap<>();
                    final String finalHashKey = hashKey;
                    FirebaseDatabase.getInstance().getReference("messages").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.getValue() != null) {
                                encryption.encrypt(finalHashKey, dataSnapshot.getValue().toString());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // The derived key is stored encrypted with the scanned code as the key,
                    // together with the plain uid.
                    data.put("key", encryption.encrypt(webkey, hashKey));
                    data.put("id", "" + FirebaseAuth.getInstance().getCurrentUser().getUid());
                    FirebaseDatabase.getInstance().getReference("webdata").child(webkey).setValue(data);
                }
            }
        } else {
            // Results that are not from a scan go to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textsweb);
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(textsweb.this, android.Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Asking for the permission does not start a scan; the user has to tap the
                    // button again once it is granted.
                    ActivityCompat.requestPermissions(textsweb.this, new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    IntentIntegrator integrator = new IntentIntegrator(textsweb.this);
                    // Scans only QR codes, with no beep, and keeps the barcode image in the
                    // result.
                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                    integrator.setBeepEnabled(false);
                    integrator.setBarcodeImageEnabled(true);
                    integrator.initiateScan();
                }
            }
        });

    }
}
