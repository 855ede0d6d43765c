// Stand-in for Google Mobile Ads AdRequest under its minified name d_2 (a_2 = AdRequest.Builder).
package com.google.android.gms.ads;

public class d_2 extends AdRequest {
    public static class a_2 extends AdRequest.Builder {
    }
}
