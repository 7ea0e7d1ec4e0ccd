/*
 * Dialog button listener that acts on a SettingsActivity according to kind. Kind 0 turns gradient
 * animation on in three steps, in order: the activity field, the "animate_gradient" default shared
 * preference, and a message with code 2 to the accessibility service. Kind 1 hands the click to
 * the activity's own dialog handler.
 */
package unnamed;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.welvelia.volume.app.SettingsActivity;
import com.welvelia.volume.services.MAccessibilityService;

/**
 * The pressed button index is ignored, so only kind decides the action.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    // Selects which action onClick() performs
    public final int kind;

    public final Object target;

    public SettingsDialogListener(int kind,  Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        switch (this.kind) {
            case 0: {
                SettingsActivity activity = (SettingsActivity) this.target;
                activity.animateGradient = true;
                // apply() writes asynchronously, so the field set above is what the activity sees
                // immediately.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("animate_gradient", true).apply();
                MAccessibilityService.Companion.sendMessage(activity, 2);
                return;
            }
            case 1: {
                ((SettingsActivity) this.target).handleDialogClick();
                return;
            }
            default: {
                throw null;
            }
        }
    }
}
