package app.settings.support;

import android.content.Context;

/**
 * Defers NativeAdHelper.loadAd with the stored context and callback until this Runnable runs.
 */
public final class NativeAdLoadTask implements Runnable {

    public final Context context;

    public final a.c.b.a.a.u.k.a_2 callback;

    public NativeAdLoadTask(Context context, a.c.b.a.a.u.k.a_2 callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        NativeAdHelper.loadAd(this.context, this.callback);
    }
}
