// Stand-in for Google Mobile Ads RewardItem: the reward handed to the rewarded-ad listener.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
