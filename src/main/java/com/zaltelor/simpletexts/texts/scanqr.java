package com.zaltelor.simpletexts.texts;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import c.a.h.z.a.a_2;
import c.a.h.z.a.b_2;

public class scanqr extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanqr);


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null scanResult is passed to the superclass. Otherwise a null a() only shows a toast
        // and keeps the screen open, and any other result finishes.
        b_2 scanResult = a_2.a(requestCode, resultCode, intent);
        if (scanResult != null) {
            if(scanResult.a()==null)
            {
                Toast.makeText(this,"Result Not Found",Toast.LENGTH_LONG).show();
            }
            else
            finish();

        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
