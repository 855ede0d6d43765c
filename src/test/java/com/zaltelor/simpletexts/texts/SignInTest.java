/*
 * Drives MainActivity's sign-in screen as a user would, by filling its fields, clicking its
 * buttons and running the main looper, then reading the status text view. The phone test covers a
 * number that is too short, an empty code and a wrong code before it completes with the issued
 * code. The Google test answers the sign-in Intent first with no account and then with an e-mail.
 * Each success is checked by the user node written in the database and by setprofile being started
 * next.
 */
package com.zaltelor.simpletexts.texts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in on MainActivity by phone number and code, or by Google account. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        // A fresh MainActivity is built after the reset, so each test starts on the initial screen
        // with nobody signed in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void phoneSignInCreatesTheUserAndOpensProfileSetup() {
        // Choosing phone sign-in must hide the Google button.
        activity.findViewById(R.id.phnobtn).performClick();
        assertFalse(activity.findViewById(R.id.gsign).isShown());
        Spinner picker = activity.findViewById(R.id.countryCodePicker);
        for (int i = 0; i < picker.getCount(); i++) {
            if (picker.getItemAtPosition(i).equals("+49 DE")) picker.setSelection(i);
        }

        assertEquals("PLEASE ENTER CORRECT MOBILE NUMBER", sendNumber("1511234"));
        sendNumber("15112345678");
        assertTrue(activity.findViewById(R.id.cdf).isShown());
        assertEquals("PLEASE ENTER THE CODE", sendCode(""));
        String code = PhoneAuthProvider.lastCode("+4915112345678");
        // Picks a code that is sure to be wrong: if the issued code is "000000" it sends "111111",
        // otherwise "000000". A failed code must return to the number field and start no activity.
        assertEquals("VERIFICATION FAILED", sendCode(code.equals("000000") ? "111111" : "000000"));
        assertTrue(activity.findViewById(R.id.mn).isShown());
        assertFalse(activity.findViewById(R.id.cdf).isShown());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A new request issues a new code, so lastCode is read again rather than reusing the
        // earlier value.
        sendNumber("15112345678");
        sendCode(PhoneAuthProvider.lastCode("+4915112345678"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("+4915112345678", TestSupport.value("users/" + uid + "/number"));
        assertEquals(setprofile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInStoresTheEmailOrShowsTheFailure() {
        assertEquals(activity.getString(R.string.gsignfailed), pickGoogleAccount(null));
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        pickGoogleAccount(new Intent().putExtra("email", "ann@example.com"));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("ann@example.com", TestSupport.value("users/" + uid + "/email"));
        assertEquals(setprofile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private String pickGoogleAccount(Intent account) {
        activity.findViewById(R.id.gsign).performClick();
        // Answers the Intent that the gsign click started for a result, as if the account picker
        // had returned.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, account);
        TestSupport.idle();
        return status();
    }

    /**
     * Shared by both phone steps: type the text, press the matching send button, let the posted
     * work finish, and return the status text.
     */
    private String sendNumber(String number) {
        ((TextView) activity.findViewById(R.id.mn)).setText(number);
        activity.findViewById(R.id.mns).performClick();
        TestSupport.idle();
        return status();
    }

    private String sendCode(String code) {
        ((TextView) activity.findViewById(R.id.cdf)).setText(code);
        activity.findViewById(R.id.cds).performClick();
        TestSupport.idle();
        return status();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.st)).getText().toString();
    }
}
