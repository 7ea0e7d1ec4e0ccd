/*
 * Loads and shows unified native ads. loadAd initialises GDPR when needed, reads the consent state
 * and builds an AdMob request, then starts an AdLoader that hands each ad to the given callback.
 * NativeAdLoadTask runs loadAd as a Runnable, and a loaded-ad callback such as
 * NativeAdLoadedCallback passes the ad to inflateNativeAdView, which fills a themed layout and
 * sets up teardown for when the view leaves its window. The adReady flag is read by
 * NativeAdCallback before it shows an interstitial.
 */
package app.settings.support;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsent;
import com.welvelia.volumo.R;

public class NativeAdHelper {
    public int requestCount = 0;
    /**
     * Read by NativeAdCallback.onAdLoaded, which shows its interstitial only while this is true;
     * it starts as false.
     */
    public boolean adReady;
    /**
     * Evaluated once, when the class loads; it is true only if the ro.ancient.version property is
     * non-empty.
     */
    public static boolean isAncientVersion = !SystemProperties.get("ro.ancient.version").isEmpty();

    /**
     * The parent supplies the context and layout params but the view is not attached to it, so the
     * caller must add the returned view itself.
     */
    public static View inflateNativeAdView(ViewGroup parent, UnifiedNativeAd nativeAd, int themeResId) {
        // The ContextThemeWrapper applies themeResId to this inflation only, leaving the parent's
        // own theme unchanged.
        UnifiedNativeAdView adView = (UnifiedNativeAdView)
                LayoutInflater.from(new ContextThemeWrapper(parent.getContext(), themeResId))
                        .inflate(R.layout.l2597,
                                parent, false);
        // Registering each asset view tells the native ad view which child shows which asset.
        adView.setHeadlineView(adView.findViewById(R.id.b2033));
        adView.setCallToActionView(adView.findViewById(R.id.g2032));
        adView.setIconView(adView.findViewById(R.id.o2031));
        // One view slot shows the advertiser when nativeAd.getAdvertiser() gives one, and the store
        // name otherwise.
        if (nativeAd.getAdvertiser() != null) {
            adView.setAdvertiserView(adView.findViewById(R.id.c2030));
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
        } else {
            adView.setStoreView(adView.findViewById(R.id.c2030));
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // A missing call to action is hidden with INVISIBLE, which keeps its space, while a
        // missing icon below uses GONE and gives its space back.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
        }
        // This comes after every asset view is registered, so the ad is bound to all of them.
        adView.setNativeAd(nativeAd);
        nativeAd.destroy();
        // On detach the listener unregisters itself, calls destroy() on the ad view and removes
        // the view from its parent, so each detach tears it down for good.
        adView.getViewTreeObserver().addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override // android.view.ViewTreeObserver.OnWindowAttachListener
            public void onWindowAttached() {
            }

            @Override // android.view.ViewTreeObserver.OnWindowAttachListener
            public void onWindowDetached() {
                // Unregistering first stops this listener from running again for the same view.
                adView.getViewTreeObserver().removeOnWindowAttachListener(this);
                adView.destroy();
                try {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                } catch (Exception e) {
                    // the view may no longer have a parent
                }
            }
        });
        return adView;
    }

    /**
     * May be run directly or through NativeAdLoadTask; the callback gets each loaded ad and
     * decides where it is shown.
     */
    public static void loadAd(final Context context, final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener callback) {
        // When GDPR is not initialised yet, init(context) runs before the consent status is read.
        if (!GDPR.getInstance().isInitialised()) {
            GDPR.getInstance().init(context);
        }
        Bundle bundle = new Bundle();
        // The consent is read only after the init step above, so a first call still gets a consent
        // state.
        GDPRConsent consentStatus = GDPR.getInstance().getConsentState().getConsent();
        // Any consent other than the two personal kinds, including an unknown one, adds "npa" =
        // "1", which asks AdMob for non-personalised ads.
        if (consentStatus != GDPRConsent.PERSONAL_CONSENT && consentStatus != GDPRConsent.AUTOMATIC_PERSONAL_CONSENT) {
            bundle.putString("npa", "1");
        }
        String adId = "ca-app-pub-0000000000000000/0000000000";
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        // The bundle reaches the request only as AdMobAdapter network extras; an empty bundle
        // means the default, personalised request.
        requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        AdRequest request = requestBuilder.build();
        // Default NativeAdOptions are used, and only unified native ads are requested, each
        // delivered to the callback.
        AdLoader adLoader = new AdLoader.Builder(context, adId)
                .forUnifiedNativeAd(callback)
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
        // The SDK logs a RemoteException while building and gives no loader; then no ad loads.
        if (adLoader != null) {
            adLoader.loadAd(request);
        }
    }
}
