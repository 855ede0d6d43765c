// Stand-in for Google Mobile Ads RewardItem (minified b_2): the reward handed to the rewarded-ad listener.
package com.google.android.gms.ads.q;

public interface b_2 {
}
