// Stand-in for Google Mobile Ads AdRequest: an empty request; Builder.a() = build().
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
