// Stand-in for Crashlytics: log(String) writes the message to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        Log.i("Crashlytics", String.valueOf(message));
    }
}
