/*
 * Checks where splash_screen sends the user. With nobody signed in it must open MainActivity,
 * showing both sign-in buttons. A signed-in session marked "completed" still goes to MainActivity
 * until "keychecked" is also set, and only then does it open rhome and store the device token.
 * Session state is written straight into the "session" SharedPreferences before each launch.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;

/** The launcher opens the sign-in screen, or home for a signed-in user whose setup is done. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void launcherOpensSignInWhenNobodyIsSignedIn() {
        Activity splash = Robolectric.buildActivity(splash_screen.class).setup().get();
        // Moves the main looper's clock on by 1.5 seconds, so that work the splash screen posted
        // with a delay of up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Starting MainActivity with the Intent the splash screen sent checks the screen as the
        // real launch would reach it.
        Activity signIn = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idle();

        assertEquals(View.VISIBLE, signIn.findViewById(R.id.phnobtn).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.gsign).getVisibility());
        // Prints the visible texts of the screen for whoever reads the test output. It asserts
        // nothing.
        System.out.println("Screen " + signIn.getClass().getSimpleName() + ":" + TestSupport.screen(signIn));
    }

    @Test
    public void launcherOpensHomeOnlyWhenSetupIsDone() {
        String uid = TestSupport.signIn("+4915112345678");
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
        // commit() rather than apply() makes the values readable before the splash screen starts.
        session.edit().putString("uid", uid).putBoolean("completed", true).commit();
        assertEquals(MainActivity.class.getName(), next());
        // Without "keychecked" no token may be written for the user.
        assertEquals(null, TestSupport.value("tokenid/" + uid));

        session.edit().putBoolean("keychecked", true).commit();
        assertEquals(rhome.class.getName(), next());
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), TestSupport.value("tokenid/" + uid));
    }

    /**
     * Each call builds a new splash screen, so every call reads the session as it stands now.
     */
    private static String next() {
        Activity splash = Robolectric.buildActivity(splash_screen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        TestSupport.idle();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
