package app.settings.support;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class NativeAdCallback extends AdListener {

    public final NativeAdHelper helper;

    public final InterstitialAd ad;

    public NativeAdCallback(NativeAdHelper nativeAdHelper, InterstitialAd ad) {
        this.helper = nativeAdHelper;
        this.ad = ad;
    }

    @Override // AdListener
    public void onAdLoaded() {
        // ad.show() is called only while the helper's adReady flag is true; otherwise the call does
        // nothing.
        if (this.helper.adReady) {
            this.ad.show();
        }
    }
}
