/*
 * Builds a read-only information screen. It reads the theme from the "session" preferences and
 * applies it before inflating the layout. It then sets the toolbar as the action bar titled
 * "About", fills one text view with version, contact and legal lines, and fills a second from a
 * string resource whose links respond to taps.
 */
package com.zaltelor.simpletexts.texts.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zaltelor.simpletexts.texts.R;

public class about extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before setContentView so the inflated views use it. Any stored
        // value other than "dark", including the "white" default for a missing key, selects
        // AppTheme.
        SharedPreferences sessionPref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
        String theme = sessionPref.getString("theme", "white");

        if (theme.equals("dark"))
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.AppTheme);
        setContentView(R.layout.about);
        Toolbar toolbar = findViewById(R.id.tlbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("About");
        }
        TextView aboutTexts=findViewById(R.id.about);
        TextView aboutCCP=findViewById(R.id.ccp);
        // setText replaces whatever text the layout gave this view, and each following append adds
        // after it, so the lines appear in call order.
        aboutTexts.setText(String.format("Texts v%s", "3.68"));
        aboutTexts.append("\nReport a Bug or give us Feedback at feedback@mail.example");
        aboutTexts.append("\n\nBy using this application, you agree to our \nTerms & Conditions : https://legal.example/tc.html\nPrivacy Policy : https://legal.example/pp.html");
        aboutTexts.append("\n\nWe also use the following external libraries:");

        aboutCCP.setText(R.string.ccp);
        // LinkMovementMethod makes link spans in the resource text react to taps; without it the
        // links show but do nothing when touched.
        aboutCCP.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
