/*
 * Handles two click actions chosen by an integer mode, both acting on the SettingsActivity passed
 * as target. Mode 0 closes the activity with its exit transition. Mode 1 finds each attached
 * VolumeSettingsFragment and clicks its "expanded_streams" preference as if the user had tapped
 * it.
 */
package com.welvelia.volume.app;

import app.settings.support.VolumeSettingsFragment;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ClickHandler implements View.OnClickListener {
    /**
     * 0 finishes the activity and 1 clicks the preference; SettingsActivity creates one handler of
     * each kind.
     */
    public final int mode;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                ((SettingsActivity) this.target).finishAfterTransition();
                return;
            case 1:
                FragmentActivity activity = (SettingsActivity) this.target;
                try {
                    // Every VolumeSettingsFragment the fragment manager holds receives the click,
                    // not just the first one.
                    for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof VolumeSettingsFragment) {
                            Preference preference = ((VolumeSettingsFragment) fragment).findPreference("expanded_streams");
                            // A missing preference throws here, and that ends the loop.
                            Intrinsics.checkNotNull(preference);
                            preference.performClick();
                        }
                    }
                } catch (Throwable ignored) {
                    // Failures here are ignored
                }
                return;
            default:
                throw null;
        }
    }

    public ClickHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
}
