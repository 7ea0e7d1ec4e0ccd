package app.settings.support;

import app.billing.BillingCallback;

import com.welvelia.volume.app.MainActivity;

/**
 * Passes billing's answer to the main screen; its next onResume drops the ad helper when pro.
 */
public final class PremiumCheckCallback implements BillingCallback {

    public final MainActivity activity;

    public PremiumCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPremiumChecked(boolean isPro) {
        // This only stores the flag. MainActivity acts on it when it next resumes.
        this.activity.setPro(isPro);
    }
}
