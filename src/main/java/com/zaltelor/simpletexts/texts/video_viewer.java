/*
 * Plays a local video file whose path arrives in the "name" extra, with standard media controls,
 * under the theme chosen in the session preferences. With no extras, only the empty layout is
 * shown.
 */
package com.zaltelor.simpletexts.texts;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class video_viewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sessionPrefs = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        String theme = sessionPrefs.getString("theme", "white");
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(theme.equals("dark") ? R.style.DarkTheme : R.style.AppTheme);
        setContentView(R.layout.video_viewer);
        if (getIntent().getExtras() != null) {
            String name = getIntent().getExtras().getString("name");
            VideoView videoView = findViewById(R.id.videoView);
            // "name" is used as a file path, and Uri.fromFile turns it into a file URI for the
            // player.
            videoView.setVideoURI(Uri.fromFile(new File(name)));
            videoView.setMediaController(new MediaController(this));
            videoView.requestFocus();
            videoView.start();
        }
    }
}
