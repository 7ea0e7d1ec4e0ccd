/*
 * Builds the settings screen. Each control is restored from the default shared preferences and
 * given a listener that writes its value back. Under a flat skin the side, offset and height
 * controls are disabled. The activity then puts a VolumeSettingsFragment in the container and,
 * unless adFree is set, starts loading a native ad in the background. The dialog button works only
 * through that fragment, which is added after the button's handler is set.
 */
package com.welvelia.volume.app;

import app.gradient.VolumeDialogController;
import app.settings.support.BaseActivity;
import app.settings.support.NativeAdHelper;
import app.settings.support.NativeAdLoadTask;
import app.settings.support.PrefsContainerCallback;
import app.settings.support.VolumeSettingsFragment;
import app.crypto.AppUtilsKt;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.MathUtils;
import android.view.View;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.welvelia.volumo.R;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

public final class SettingsActivity extends BaseActivity {

    /**
     * Created on first use by findViewCached and maps view ids to views.
     */
    public HashMap viewCache;
    /**
     * When true, onPause writes "animate_gradient" as false each time the activity pauses.
     */
    public boolean animateGradient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppUtilsKt.setupSystemBars(this);
        View backButton = this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new ClickHandler(0, this));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        MaterialButtonToggleGroup sideGroup = this.findViewById(R.id.controller_side_group);
        // With single selection required, exactly one button stays checked, and the stored id
        // selects it.
        sideGroup.setSingleSelection(true);
        sideGroup.setSelectionRequired(true);
        sideGroup.check(preferences.getInt("controller_side", 0));
        sideGroup.addOnButtonCheckedListener(new ControllerSideListener(preferences));
        Slider offsetSlider = this.findViewById(R.id.controller_offset_slider);
        // The clamp keeps a stored value inside the slider's current range before it is shown,
        // e.g. a stored 500 with a range of 0 to 100 appears as 100.
        offsetSlider.setValue(MathUtils.constrain(preferences.getInt("controller_offset", 0), offsetSlider.getValueFrom(), offsetSlider.getValueTo()));
        offsetSlider.addOnSliderTouchListener(new OffsetListener(preferences));
        Slider heightSlider = this.findViewById(R.id.slider_height_slider);
        heightSlider.setValue(MathUtils.constrain(preferences.getInt("slider_height", 0), heightSlider.getValueFrom(), heightSlider.getValueTo()));
        heightSlider.addOnSliderTouchListener(new HeightListener(preferences));
        Slider timeoutSlider = this.findViewById(R.id.timeout_slider);
        // Timeouts are stored in milliseconds but shown in seconds. The float cast keeps
        // fractions, so 2500 shows as 2.5, and the default 3000 shows as 3.0.
        timeoutSlider.setValue(MathUtils.constrain((float) preferences.getInt("timeout", 3000) / 1000, timeoutSlider.getValueFrom(), timeoutSlider.getValueTo()));
        timeoutSlider.addOnSliderTouchListener(new TimeoutListener(preferences));
        String skinSpec = preferences.getString("skin_spec", null);
        // Under a flat skin, every side button and the offset and height sliders are disabled,
        // while the timeout slider stays usable.
        if (VolumeDialogController.isFlatSkin(skinSpec)) {
            int childCount = sideGroup.getChildCount();

            for (int index = 0; index < childCount; ++index) {
                View child = sideGroup.getChildAt(index);
                child.setEnabled(false);
            }

            offsetSlider.setEnabled(false);
            heightSlider.setEnabled(false);
        }

        // Mode 1 clicks "expanded_streams" inside the fragment added below, so the button works
        // only once that fragment is attached.
        this.findViewCached(R.id.dialog_button).setOnClickListener(new ClickHandler(1, this));
        FragmentManager manager = this.getSupportFragmentManager();
        if (manager == null) {
            throw null;
        } else {
            FragmentTransaction transaction = manager.beginTransaction();
            // Replace removes any fragment already in the container, so a recreated activity does
            // not stack duplicates.
            transaction.replace(R.id.settings_container, new VolumeSettingsFragment());
            transaction.commit();
            // The ad load is skipped when adFree is set or NativeAdHelper.isAncientVersion is
            // true. Otherwise NativeAdLoadTask runs on AsyncTask's background executor and reports
            // through the callback.
            if (!adFree) {
                PrefsContainerCallback callback = new PrefsContainerCallback(this);
                if (!NativeAdHelper.isAncientVersion) {
                    AsyncTask.execute(new NativeAdLoadTask(this, callback));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.animateGradient) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("animate_gradient", false).apply();
        }

    }

    @Override
    public void recreateOnChange() {
        super.recreateOnChange();
        // Recreating runs onCreate again, so every control rereads its preference.
        this.recreate();
    }

    /**
     * Repeated lookups of the same id come from the map. A null result is stored as well, but get
     * then returns null, so the lookup is repeated each time.
     */
    public View findViewCached(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
