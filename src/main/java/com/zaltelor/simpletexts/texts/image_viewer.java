/*
 * Screen that shows one local image file, named by the "name" extra, in a zoomable view. Its theme
 * comes from the "theme" preference in "session", and it blocks screen capture when the "pchat"
 * extra starts with "pchat".
 */
package com.zaltelor.simpletexts.texts;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;

public class image_viewer extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String theme = (getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE)).getString("theme", "white");
        // setTheme has to run before setContentView so the layout is inflated with the chosen
        // theme.
        setTheme(theme.equals("dark") ? R.style.DarkTheme : R.style.AppTheme);
        setContentView(R.layout.image_viewer);
        if (getIntent().getExtras() != null)
        {
           final  String imagefile = getIntent().getExtras().getString("name");
           final  String pchat = getIntent().getExtras().getString("pchat");
            Log.d("texts", "onCreate: "+pchat);
            if ((pchat != null) && (pchat.startsWith("pchat"))){
                // FLAG_SECURE stops screenshots and keeps the window off displays that are not
                // secure.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            ImageViewTouch imageview = findViewById(R.id.image_viewer_view);
            if (imagefile != null)
            {
                    // centerInside with fit scales the whole image to the view's measured size
                    // without cropping; Picasso waits until the view has been measured.
                    RequestCreator request = Picasso.get().load(new File(imagefile));
                    request.centerInside();
                    request.fit();
                    request.into(imageview);
            }

        } else
        {
            // Without any extras there is nothing to show, so the screen closes; extras without
            // "name" leave the view empty instead.
            finish();
        }

    }


}
