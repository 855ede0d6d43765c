package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 1: the launcher with nobody signed in opens the sign-in screen; prints what that screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void launcherOpensSignInWhenNobodyIsSignedIn() {
        Activity splash = Robolectric.buildActivity(splash_screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity signIn = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idle();

        assertEquals(View.VISIBLE, signIn.findViewById(R.id.phnobtn).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.gsign).getVisibility());
        System.out.println("Screen " + signIn.getClass().getSimpleName() + ":" + TestSupport.screen(signIn));
    }
}
