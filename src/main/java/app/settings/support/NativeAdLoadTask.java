/*
 * Runnable that defers an ad load: run calls NativeAdHelper.loadAd with the context and the
 * loaded-ad callback captured at construction.
 */
package app.settings.support;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class NativeAdLoadTask implements Runnable {

    public final Context context;

    public final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener callback;

    public NativeAdLoadTask(Context context, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativeAdHelper.loadAd(this.context, this.callback);
    }
}
