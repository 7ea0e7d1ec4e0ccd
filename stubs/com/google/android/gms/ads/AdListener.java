// Stand-in for the Google Mobile Ads SDK: the ad event listener (only onAdLoaded is used).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
