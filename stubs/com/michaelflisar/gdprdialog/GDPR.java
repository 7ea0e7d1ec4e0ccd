// Stand-in for the GDPR consent dialog library: keeps the consent in SharedPreferences and asks with a plain dialog.
package com.michaelflisar.gdprdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

/**
 * One shared instance keeps the consent in SharedPreferences. checkIfNeedsToBeShown and showDialog
 * call init when needed and cast the activity to IGDPRCallback. An UNKNOWN consent is reported as
 * needing a request, with location UNDEFINED because no location is looked up. Either dialog
 * button saves that choice and reports it as new.
 */
public final class GDPR {
    private static final GDPR instance = new GDPR();
    private static final String KEY_CONSENT = "consent";
    private SharedPreferences prefs;

    public static GDPR getInstance() {
        return instance;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gdpr", Context.MODE_PRIVATE);
    }

    public boolean isInitialised() {
        return prefs != null;
    }

    public GDPRConsentState getConsentState() {
        return new GDPRConsentState(GDPRConsent.valueOf(prefs.getString(KEY_CONSENT, GDPRConsent.UNKNOWN.name())));
    }

    // The activity is the callback, as in the library.
    public void checkIfNeedsToBeShown(Activity activity, GDPRSetup setup) {
        if (!isInitialised()) init(activity);
        IGDPRCallback callback = (IGDPRCallback) activity;
        GDPRConsentState state = getConsentState();
        if (state.getConsent() == GDPRConsent.UNKNOWN) {
            callback.onConsentNeedsToBeRequested(new GDPRPreperationData(GDPRLocation.UNDEFINED));
        } else {
            callback.onConsentInfoUpdate(state, true);
        }
    }

    public void showDialog(Activity activity, GDPRSetup setup, GDPRLocation location) {
        if (!isInitialised()) init(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Ads and your data")
                .setMessage("This app shows ads. May they be personalised with your data?")
                .setPositiveButton("Personalised", (dialog, which) -> store(activity, GDPRConsent.PERSONAL_CONSENT))
                .setNegativeButton("Not personalised", (dialog, which) -> store(activity, GDPRConsent.NON_PERSONAL_CONSENT_ONLY))
                .setCancelable(false)
                .show();
    }

    private void store(Activity activity, GDPRConsent consent) {
        prefs.edit().putString(KEY_CONSENT, consent.name()).apply();
        ((IGDPRCallback) activity).onConsentInfoUpdate(new GDPRConsentState(consent), true);
    }

    public interface IGDPRCallback {
        void onConsentNeedsToBeRequested(GDPRPreperationData data);

        void onConsentInfoUpdate(GDPRConsentState consentState, boolean isNewState);
    }
}
