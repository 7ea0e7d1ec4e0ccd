package app.settings.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import androidx.preference.Preference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.welvelia.volumo.R;

/**
 * Guards the show_media switch: turning it off is always allowed, but turning it on without
 * notification access is refused and a non-cancelable dialog is shown whose OK button opens the
 * access settings.
 */
public class NotificationAccessPreferenceListener implements Preference.OnPreferenceChangeListener {

    public final VolumeSettingsFragment fragment;

    public NotificationAccessPreferenceListener(VolumeSettingsFragment volumeSettingsFragment) {
        this.fragment = volumeSettingsFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceChangeListener
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Turning the switch off needs no access, so the change goes through at once.
        if (!((Boolean) newValue).booleanValue()) {
            return true;
        }
        // With access already granted the change is accepted and no dialog appears.
        if (VolumeSettingsFragment.isNotificationAccessGranted(this.fragment.requireContext())) {
            return true;
        }
        Context context = this.fragment.requireContext();
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(new ContextThemeWrapper(context, R.style.a2973));
        dialogBuilder.setTitle(R.string.a2924);
        dialogBuilder.setMessage(R.string.w2745);
        dialogBuilder.setPositiveButton(android.R.string.ok, new NotificationAccessDialogListener(context));
        Drawable drawable = context.getDrawable(R.drawable.v1825);
        drawable.setTint(context.getResources().getColor(R.color.h255));
        dialogBuilder.setIcon(drawable);
        // Not cancelable, so back and taps outside do not close it and OK is the only way out.
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
        // Returning false rejects the change, so the switch stays off until access is granted and
        // the user turns it on again.
        return false;
    }
}
