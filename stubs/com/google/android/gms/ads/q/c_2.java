// Stand-in for Google Mobile Ads RewardedVideoAd (minified c_2): never loads an ad; a load reports a failure (no fill)
// to the listener on the main thread.
package com.google.android.gms.ads.q;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class c_2 {
    private d_2 listener;

    public void a(d_2 listener) {
        this.listener = listener;
    }

    public void a(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.b(3);
            }
        });
    }

    public boolean O() {
        return false;
    }

    public void show() {
        Log.w("Ads", "show() called with no ad loaded");
    }
}
