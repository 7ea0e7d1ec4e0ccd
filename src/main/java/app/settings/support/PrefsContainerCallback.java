/*
 * Receives a native ad loaded for the settings screen and adds its inflated view to the ad
 * container, or destroys the ad if the activity is finishing or destroyed. NativeAdHelper builds
 * the view with the j2974 style.
 */
package app.settings.support;

import android.view.ViewGroup;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.welvelia.volume.app.SettingsActivity;
import com.welvelia.volumo.R;

/**
 * Shows the loaded native ad below the settings list, unless the screen is already gone.
 */
public final class PrefsContainerCallback implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    public final SettingsActivity activity;

    public PrefsContainerCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
        // A load that completes after the screen has closed must not touch its views.
        if (activity.isFinishing() || activity.isDestroyed()) {
            nativeAd.destroy();
            return;
        }
        ViewGroup container = activity.findViewById(R.id.ad_container);
        container.addView(NativeAdHelper.inflateNativeAdView(container, nativeAd, R.style.j2974));
    }
}
