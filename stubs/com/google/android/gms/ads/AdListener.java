// Stand-in for Google Mobile Ads AdListener: a(int) = onAdFailedToLoad(errorCode).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a(int errorCode) {
    }
}
