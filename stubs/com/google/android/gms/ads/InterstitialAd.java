// Stand-in for the Google Mobile Ads SDK: a test interstitial that "loads" at once and only records that it was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    // Set by show(); nothing is displayed.
    public boolean shown;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    // Like the SDK, the result arrives later on the main thread.
    public void loadAd(AdRequest request) {
        // Always reports a load here; the SDK may call onAdFailedToLoad instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void show() {
        shown = true;
    }
}
