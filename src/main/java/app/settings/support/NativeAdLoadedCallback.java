package app.settings.support;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.welvelia.volumo.R;

public final class NativeAdLoadedCallback implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    public final SkinListAdapter.SkinViewHolder holder;

    public final ViewGroup container;

    public NativeAdLoadedCallback(SkinListAdapter.SkinViewHolder skinViewHolder, ViewGroup container) {
        this.holder = skinViewHolder;
        this.container = container;
    }

    @Override // UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
    public final void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
        // If the holder's card is no longer attached to a window, nothing is shown; the ad only
        // receives destroy() before returning.
        if (!this.holder.cardView.isAttachedToWindow()) {
            nativeAd.destroy();
            return;
        }
        View adView = NativeAdHelper.inflateNativeAdView(this.container, nativeAd, R.style.j2974);
        // Clears the background of the ad view's first child before it is added to the container.
        ((ViewGroup) adView).getChildAt(0).setBackground(null);
        this.container.addView(adView);
    }
}
