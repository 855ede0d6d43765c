// Stand-in for Google Mobile Ads MobileAds under its minified name i_2: a(Context) = getRewardedVideoAdInstance.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.q.c_2;

public class i_2 {
    public static c_2 a(Context context) {
        return new c_2();
    }
}
