package com.zaltelor.simpletexts.texts;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class scanqr extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanqr);


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null scanResult is passed to the superclass. Otherwise a null getContents() only shows a toast
        // and keeps the screen open, and any other result is handed back to this screen's caller.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if(scanResult.getContents()==null)
            {
                Toast.makeText(this,"Result Not Found",Toast.LENGTH_LONG).show();
            }
            else {
                setResult(RESULT_OK, intent);
                finish();
            }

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
