package app.settings.support;

import androidx.preference.Preference;

public class ManageNotificationsClickListener implements Preference.e {

    public final VolumeSettingsFragment fragment;

    public ManageNotificationsClickListener(VolumeSettingsFragment volumeSettingsFragment) {
        this.fragment = volumeSettingsFragment;
    }

    @Override // androidx.preference.Preference.e
    public boolean a(Preference preference) {
        ((BaseActivity) this.fragment.k()).handlePreferenceClick();
        return true;
    }
}
