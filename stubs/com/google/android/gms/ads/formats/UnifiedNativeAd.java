// Stand-in for the Google Mobile Ads SDK: the one plain test ad (headline, call to action, store, icon; no advertiser).
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Unlike the SDK, where ads are loaded from the network, every ad here is the same fixed test ad
 * from createTestAd: a headline, a call to action, a store and a round 48 dp icon, with no
 * advertiser and a destroy that does nothing.
 */
public final class UnifiedNativeAd {
    private final String headline;
    private final String callToAction;
    private final String store;
    private final NativeAd.Image icon;

    UnifiedNativeAd(String headline, String callToAction, String store, NativeAd.Image icon) {
        this.headline = headline;
        this.callToAction = callToAction;
        this.store = store;
        this.icon = icon;
    }

    public static UnifiedNativeAd createTestAd(Context context) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFF1E88E5);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        dot.setSize(size, size);
        return new UnifiedNativeAd("Test ad", "Open", "Google Play", new NativeAd.Image(dot));
    }

    public String getHeadline() {
        return headline;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getStore() {
        return store;
    }

    public String getAdvertiser() {
        return null;
    }

    public NativeAd.Image getIcon() {
        return icon;
    }

    // The test ad holds nothing to release.
    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
