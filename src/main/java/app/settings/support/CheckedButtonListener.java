/*
 * Passes each MaterialButton checked-state change, with the button and its new state, to the
 * CheckedButtonPreference given at construction.
 */
package app.settings.support;

import com.google.android.material.button.MaterialButton;
import com.welvelia.volume.app.CheckedButtonPreference;

public final class CheckedButtonListener implements MaterialButton.OnCheckedChangeListener {

    public final CheckedButtonPreference preference;

    public CheckedButtonListener(CheckedButtonPreference preference) {
        this.preference = preference;
    }

    @Override
    public final void onCheckedChanged(MaterialButton materialButton, boolean isChecked) {
        this.preference.setChecked(materialButton, isChecked);
    }
}
