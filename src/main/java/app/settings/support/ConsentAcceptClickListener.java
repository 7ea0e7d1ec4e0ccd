package app.settings.support;

import android.content.SharedPreferences;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.welvelia.volume.services.MAccessibilityService;

/**
 * Accept on the accessibility-consent sheet: stores the consent and lets the service enable itself.
 */
public final class ConsentAcceptClickListener implements View.OnClickListener {

    public final SharedPreferences preferences;

    public final BottomSheetDialog dialog;

    public ConsentAcceptClickListener(SharedPreferences preferences, BottomSheetDialog dialog) {
        this.preferences = preferences;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // acc_consent holds the answer and acc_consent_acted records that one was given. apply()
        // updates the in-memory values at once, before the message below is sent.
        this.preferences.edit().putBoolean("acc_consent", true).putBoolean("acc_consent_acted", true).apply();
        // The sheet closes before the service is told.
        this.dialog.dismiss();
        // 5 makes the service read the consent again.
        MAccessibilityService.Companion.sendMessage(view.getContext(), 5);
    }
}
