package app.settings.support;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.BillingCallback;
import app.billing.BillingController;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welvelia.volumo.R;

/**
 * Base of the Skins and Settings screens: holds the pro state (passed by MainActivity as the "pro"
 * extra, then updated by billing) and the upgrade prompts.
 */
public class BaseActivity extends AppCompatActivity implements BillingCallback {
    public boolean isPro;
    public boolean adFree;
    public BillingController billingController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra, the screen starts as not pro.
        isPro = getIntent().getBooleanExtra("pro", false);
        // Pro always implies ad free; nothing here sets adFree without pro.
        adFree = isPro;
        billingController = new BillingController(this, this, getWindow().getDecorView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including the one before a recreation.
        billingController.destroy();
    }

    @Override
    public void onPremiumChecked(boolean isPro) {
        // Only a change to pro matters; the screens then drop their locks and ads.
        if (isPro && !this.isPro) {
            this.isPro = true;
            adFree = true;
            // A rebuilt screen reads the extra again; without it, it would rebuild for ever.
            getIntent().putExtra("pro", true);
            refreshAdapter();
            recreateOnChange();
        }
    }

    /**
     * Hook for subclasses; empty by default, so a screen without it is not rebuilt.
     */
    public void recreateOnChange() {
    }

    /**
     * Hook for subclasses to redraw locked items; empty by default.
     */
    public void refreshAdapter() {
    }

    public void showUpgradePrompt() {
        // Only a positive button is set, so dismissing the prompt does nothing.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.pro_dialog_title)
                .setMessage(R.string.upgrade_prompt_message)
                .setPositiveButton(R.string.pro_dialog_neutral, (dialog, which) -> billingController.purchase())
                .show();
    }

    /** The "Upgrade" button of the animate-gradient dialog. */
    public void handleDialogClick() {
        billingController.purchase();
    }

    /** The manage-notifications row of the settings list. */
    public void handlePreferenceClick() {
        VolumeSettingsFragment.openNotificationAccessSettings(this);
    }
}
