// Stand-in for Android Image Cropper CropImageActivity: crops the image centrally to the asked aspect ratio, no UI,
// and returns it as a JPEG file in the cache (result Intent's data).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            Bitmap image = decode(intent.getData());
            int w = image.getWidth(), h = image.getHeight();
            int ax = intent.getIntExtra("aspectX", 0), ay = intent.getIntExtra("aspectY", 0);
            if (ax > 0 && ay > 0) {
                // The ratios are compared by cross-multiplying in long: a 4000x3000 image at 1:1
                // keeps h=3000 and trims w to 3000, and the crop then starts at x=500. The library
                // instead lets the user place the window.
                if ((long) w * ay > (long) h * ax) {
                    w = (int) ((long) h * ax / ay);
                } else {
                    h = (int) ((long) w * ay / ax);
                }
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
            File out = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (IOException | RuntimeException e) {
            Log.e("CropImageActivity", "crop failed", e);
            setResult(204); // the library's CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
        }
        finish();
    }

    // Decodes the image, halving its size until its longer side is at most 2048 pixels.
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            image = BitmapFactory.decodeStream(in, null, options);
        }
        if (image == null) {
            throw new IOException("not an image: " + uri);
        }
        return image;
    }
}
