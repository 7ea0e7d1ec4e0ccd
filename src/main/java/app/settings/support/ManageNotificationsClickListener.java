/*
 * Handles a click on the manage_notifications preference by calling handlePreferenceClick on the
 * fragment's activity.
 */
package app.settings.support;

import androidx.preference.Preference;

public class ManageNotificationsClickListener implements Preference.OnPreferenceClickListener {

    public final VolumeSettingsFragment fragment;

    public ManageNotificationsClickListener(VolumeSettingsFragment volumeSettingsFragment) {
        this.fragment = volumeSettingsFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public boolean onPreferenceClick(Preference preference) {
        ((BaseActivity) this.fragment.requireActivity()).handlePreferenceClick();
        // Returning true marks the click as handled.
        return true;
    }
}
