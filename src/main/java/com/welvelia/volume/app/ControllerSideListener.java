/*
 * Stores the id of the newly checked button in the controller side toggle group under
 * "controller_side", which SettingsActivity reads back to restore the selection.
 */
package com.welvelia.volume.app;

import android.content.SharedPreferences;

import com.google.android.material.button.MaterialButtonToggleGroup;

public final class ControllerSideListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final SharedPreferences preferences;

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // The group also reports the button being unchecked, and only the newly checked id is
        // stored.
        if (isChecked) {
            this.preferences.edit().putInt("controller_side", checkedId).apply();
        }
    }

    public ControllerSideListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
