package com.welvelia.volume.app;

import android.content.SharedPreferences;

import com.google.android.material.slider.Slider;

/**
 * Saves the timeout when a touch on the slider ends, not at every drag step.
 */
public final class TimeoutListener implements Slider.OnSliderTouchListener {
    public final SharedPreferences preferences;

    @Override
    public void onStartTrackingTouch(Slider slider) {}

    @Override
    public void onStopTrackingTouch(Slider slider) {
        // Seconds become milliseconds, so 2.5 is stored as 2500.
        this.preferences.edit().putInt("timeout", (int) (slider.getValue() * 1000)).apply();
    }

    public TimeoutListener(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
