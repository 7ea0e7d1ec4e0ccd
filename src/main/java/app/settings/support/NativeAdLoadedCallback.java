package app.settings.support;

import android.view.View;
import android.view.ViewGroup;

import com.welvelia.volumo.R;

public final class NativeAdLoadedCallback implements a.c.b.a.a.u.k.a_2 {

    public final SkinAdapter.SkinViewHolder holder;

    public final ViewGroup container;

    public NativeAdLoadedCallback(SkinAdapter.SkinViewHolder skinViewHolder, ViewGroup viewGroup) {
        this.holder = skinViewHolder;
        this.container = viewGroup;
    }

    @Override // a.c.b.a.a.u.k.a_2
    public final void a(a.c.b.a.a.u.k nativeAd) {
        // If the holder's card is no longer attached to a window, nothing is shown; the ad only
        // receives a() before returning.
        if (!this.holder.cardView.isAttachedToWindow()) {
            nativeAd.a();
            return;
        }
        View inflateNativeAdView = NativeAdHelper.inflateNativeAdView(this.container, nativeAd, (int) R.style.j2974);
        // Clears the background of the ad view's first child before it is added to the container.
        f.b.k.q.i.b0((ViewGroup) inflateNativeAdView, 0).setBackground(null);
        this.container.addView(inflateNativeAdView);
    }
}
