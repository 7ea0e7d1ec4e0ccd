package app.settings.support;

import a.c.b.a.e.a.f2;
import a.c.b.a.e.a.f3;
import a.c.b.a.e.a.g8;
import a.c.b.a.e.a.n8;
import a.c.b.a.e.a.p2;
import a.c.b.a.e.a.q8;
import a.c.b.a.e.a.y8;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welvelia.volumo.R;

/**
 * Loads native ads and binds them into a themed layout. adReady is instance state that
 * NativeAdCallback checks before acting.
 */
public class NativeAdHelper {
    public int requestCount = 0;
    public boolean adReady;
    /**
     * Evaluated once at class load; true when the ro.ancient.version property is non-empty.
     */
    public static boolean isAncientVersion = !SystemProperties.get("ro.ancient.version").isEmpty();

    /**
     * Inflates the ad layout under themeResId without attaching it to parent; the caller adds the
     * returned view itself.
     */
    public static View inflateNativeAdView(ViewGroup parent, a.c.b.a.a.u.k nativeAd, int themeResId) {
        UnifiedNativeAdView adView = (UnifiedNativeAdView)
                LayoutInflater.from(new ContextThemeWrapper(parent.getContext(), themeResId))
                        .inflate(R.layout.l2597,
                                parent, false);
        adView.setHeadlineView(adView.findViewById(R.id.b2033));
        adView.setCallToActionView(adView.findViewById(R.id.g2032));
        adView.setIconView(adView.findViewById(R.id.o2031));
        // One view slot shows the advertiser when nativeAd.b() gives one, and the store name
        // otherwise.
        if (nativeAd.b() != null) {
            adView.setAdvertiserView(adView.findViewById(R.id.c2030));
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.b());
        } else {
            adView.setStoreView(adView.findViewById(R.id.c2030));
            TextView storeView = (TextView) adView.getStoreView();
            f2 nativeAdImpl = (f2) nativeAd;
            String storeName = null;

            // On a RemoteException the text stays null, so the view shows empty text instead of
            // failing.
            try {
                storeName = nativeAdImpl.a_5.u();
            } catch (RemoteException remoteException) {
                f.b.k.q.i.o2("", remoteException);
            }

            storeView.setText(storeName);
        }
        TextView headlineView = (TextView) adView.getHeadlineView();
        f2 nativeAdImpl = (f2) nativeAd;
        String headline = null;

        try {
            headline = nativeAdImpl.a_5.e();
        } catch (RemoteException remoteException) {
            f.b.k.q.i.o2("", remoteException);
        }

        headlineView.setText(headline);

        // INVISIBLE keeps the button's space in the layout, whereas a missing icon uses GONE and
        // gives up its space.
        if (nativeAd.c() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getCallToActionView()).setText(nativeAd.c());
        }
        if (nativeAdImpl.c == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAdImpl.c.b_3);
        }
        adView.setNativeAd(nativeAd);
        nativeAd.a();
        // On detach the listener unregisters itself, calls e.destroy() on the ad view and removes
        // the view from its parent, so each detach tears it down for good.
        adView.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override // android.view.ViewTreeObserver.OnWindowAttachListener
            public void onWindowAttached() {
            }

            @Override // android.view.ViewTreeObserver.OnWindowAttachListener
            public void onWindowDetached() {
                adView.getViewTreeObserver().removeOnWindowAttachListener(this);
                try {
                    adView.e.destroy();
                } catch (RemoteException e) {
                    f.b.k.q.i.o2("Unable to destroy native ad view", e);
                }
                try {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                } catch (Exception e) {
                    // the view may no longer have a parent
                }
            }
        });
        return adView;
    }

    public static void loadAd(final Context context, final a.c.b.a.a.u.k.a_2 callback) {
        // When a.e.a.c.b().b is null, c(context) runs before the consent status is read.
        boolean isConsentValid = a.e.a.c.b().b != null;
        if (!isConsentValid) {
            a.e.a.c.b().c(context);
        }
        Bundle bundle = new Bundle();
        a.e.a.d consentStatus = a.e.a.c.b().a().a;
        // Any status other than personal or automatic personal consent adds npa=1, requesting
        // non-personalized ads.
        if (consentStatus != a.e.a.d.PERSONAL_CONSENT && consentStatus != a.e.a.d.AUTOMATIC_PERSONAL_CONSENT) {
            bundle.putString("npa", "1");
        }
        String adId = "ca-app-pub-0000000000000000/0000000000";
        a.c.b.a.a.e.a_2 requestBuilder = new a.c.b.a.a.e.a_2();
        requestBuilder.a(AdMobAdapter.class, bundle);
        a.c.b.a.a.e request = requestBuilder.b();
        a.c.b.a.a.d adLoader = null;
        f.b.k.q.i.x(context, "context cannot be null");
        g8 clientFactory = q8.i.b;
        f3 f3Var = new f3();
        y8 loaderBuilder = (y8) new n8(clientFactory, context, adId, f3Var).b(context, false);
        // A RemoteException while adding the listener or the options is logged, and the build
        // continues.
        try {
            loaderBuilder.k1(new p2(callback));
        } catch (RemoteException e) {
            f.b.k.q.i.p2("Failed to add google native ad listener", e);
        }
        try {
            loaderBuilder.J2(new a.c.b.a.e.a.m0(new a.c.b.a.a.u.d(new a.c.b.a.a.u.d.a_2(), null)));
        } catch (RemoteException e) {
            f.b.k.q.i.p2("Failed to specify native ad options", e);
        }
        try {
            adLoader = new a.c.b.a.a.d(context, loaderBuilder.B2());
        } catch (RemoteException e) {
            f.b.k.q.i.o2("Failed to build AdLoader.", e);
        }
        adLoader.a(request);
    }
}
