/*
 * Saves the height slider's value under "slider_height" when the user lifts their finger, and
 * SettingsActivity reads it back into the slider.
 */
package com.welvelia.volume.app;

import android.content.SharedPreferences;

import com.google.android.material.slider.Slider;

public final class HeightListener implements Slider.OnSliderTouchListener {
    public final SharedPreferences preferences;

    @Override
    public void onStartTrackingTouch(Slider slider) {
    }

    @Override
    public void onStopTrackingTouch(Slider slider) {
        // The value is written once per release, not at each drag step, and the int cast truncates
        // it, e.g. 12.7 is stored as 12.
        this.preferences.edit().putInt("slider_height", (int) slider.getValue()).apply();
    }

    public HeightListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
