/*
 * Handles the decline button of the consent sheet by opening a confirmation alert. Only the
 * alert's positive button stores the refusal, closes the sheet and sends message 5 to the
 * accessibility service. Cancel closes just the alert and leaves the sheet and the stored
 * preferences as they were.
 */
package app.settings.support;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volumo.R;

/**
 * Decline on the accessibility-consent sheet: asks for confirmation, then stores the refusal and
 * lets the service disable itself.
 */
public final class ShowDialogClickListener implements View.OnClickListener {

    public final BottomSheetDialog dialog;

    public ShowDialogClickListener(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Taken once from the clicked view and reused in the lambda, which runs later when the
        // alert's button is pressed.
        Context context = view.getContext();
        new MaterialAlertDialogBuilder(context)
                .setMessage(R.string.consent_decline_message)
                .setPositiveButton(R.string.consent_decline, (d, which) -> {
                    // Uses the default shared preferences; acc_consent_acted is set on both accept
                    // and decline, recording that an answer was given.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putBoolean("acc_consent", false).putBoolean("acc_consent_acted", true).apply();
                    this.dialog.dismiss();
                    // 5 makes the service read the consent again.
                    MAccessibilityService.Companion.sendMessage(context, 5);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
