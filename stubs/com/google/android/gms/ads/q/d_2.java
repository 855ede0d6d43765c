// Stand-in for Google Mobile Ads RewardedVideoAdListener (minified d_2): b(int) = onRewardedVideoAdFailedToLoad,
// Y() = loaded, a(b_2) = onRewarded; the others are the opened/started/closed/completed/left-application callbacks.
package com.google.android.gms.ads.q;

public interface d_2 {
    void U();

    void o();

    void S();

    void p();

    void N();

    void Y();

    void b(int errorCode);

    void a(b_2 rewardItem);
}
