/*
 * Saves the offset slider's value under "controller_offset" when a touch ends, and
 * SettingsActivity reads it back and clamps it.
 */
package com.welvelia.volume.app;

import android.content.SharedPreferences;

import com.google.android.material.slider.Slider;

public final class OffsetListener implements Slider.OnSliderTouchListener {
    public final SharedPreferences preferences;

    @Override
    public void onStartTrackingTouch(Slider slider) {
    }

    @Override
    public void onStopTrackingTouch(Slider slider) {
        // The value is written once per release, and the cast truncates fractions, e.g. -3.6
        // becomes -3.
        this.preferences.edit().putInt("controller_offset", (int) slider.getValue()).apply();
    }

    public OffsetListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
