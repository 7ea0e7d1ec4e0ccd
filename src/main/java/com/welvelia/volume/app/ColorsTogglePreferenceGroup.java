/*
 * Binds a preference row holding a light/dark toggle group and two effect buttons, gradient and
 * wave, and drives the child color preferences from them. The first bind wires everything once:
 * the toggle selection calls updateEnabledStates to enable the day or night children. A change of
 * auto_dark_mode animates the toggle group's height open or shut. Tapping an effect button opens a
 * bottom sheet whose switches and sliders write straight to shared preferences, while
 * preferenceListener redraws the buttons' checked look as their flags change. useGradient, isPro
 * and toggleGroupHeight are shared across these paths.
 */
package com.welvelia.volume.app;

import app.crypto.AppUtilsKt;
import app.settings.support.ColorsCancelListener;
import app.settings.support.ColorsClickListener;
import app.settings.support.ColorsHeightUpdateListener;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.welvelia.volumo.R;

import unnamed.SettingsDialogListener;

public class ColorsTogglePreferenceGroup extends PreferenceGroup {
    /**
     * Expand height of the toggle group in pixels. -3 means not yet known and is replaced by the
     * laid-out height on the first auto_dark_mode change. 0 from the constructor means start
     * collapsed, and the first bind replaces it with a measured height.
     */
    public int toggleGroupHeight = -3;
    /**
     * Cached use_gradient flag; updateEnabledStates reads it to enable the second-color children,
     * whose keys end in "2".
     */
    public boolean useGradient;
    /**
     * Read from SettingsActivity at construction; when false, the gradient animation switch and
     * the wave frequency slider are locked.
     */
    public boolean isPro;
    /**
     * Assigned on the first bind; while non-null, later binds skip all wiring so listeners are not
     * added twice.
     */
    public MaterialButtonToggleGroup toggleGroup;
    public ViewGroup buttonContainer;

    /**
     * Unlike the two-argument constructor, this one sets no layout and reads no preferences, so
     * the fields keep their defaults (height -3, both flags false).
     */
    public ColorsTogglePreferenceGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ColorsTogglePreferenceGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_colors_toggle_group);
        // The name packageName + "_preferences" is the file Android uses for default shared
        // preferences, so this reads the same store as getDefaultSharedPreferences in
        // onBindViewHolder.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        useGradient = preferences.getBoolean("use_gradient", false);
        // auto_dark_mode defaults to on, as in onBindViewHolder and the panel.
        if (!preferences.getBoolean("auto_dark_mode", true)) {
            toggleGroupHeight = 0;
        }
        // The context must be a SettingsActivity or directly wrap one, because the lookup result
        // is dereferenced here.
        isPro = getSettingsActivity(getContext()).isPro;
    }

    /**
     * Like the four-argument constructor, this sets no layout and reads no preferences.
     */
    public ColorsTogglePreferenceGroup(Context context, AttributeSet attrs, int styleRes) {
        super(context, attrs, styleRes);
    }

    /**
     * Unwraps at most one ContextWrapper layer: a ContextThemeWrapper around the activity
     * resolves, but a wrapper inside another wrapper yields null.
     */
    public static SettingsActivity getSettingsActivity(Context context) {
        if (context instanceof SettingsActivity) {
            return (SettingsActivity) context;
        }
        if (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof SettingsActivity) {
                return (SettingsActivity) context;
            }
        }
        return null;
    }

    /**
     * The view must be one of the two effect MaterialButtons; the sheet is inflated against
     * buttonContainer.
     */
    public void onButtonClick(View view) {
        showEffectDialog(buttonContainer, (MaterialButton) view);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.setDividerAllowedBelow(false);
        if (toggleGroup != null) {
            return;
        }

        // Registered before toggleGroup is assigned below; the callback only runs on a later
        // change, by which time the field is set.
        findPreference("auto_dark_mode").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean disabled = !(boolean) newValue;
                // First change while the group is still expanded: its laid-out height is captured
                // as the target, e.g. 120 px, so later animations run between 120 and 0.
                if (toggleGroupHeight == -3) {
                    toggleGroupHeight = toggleGroup.getHeight();
                }
                ValueAnimator animator = disabled
                        ? ValueAnimator.ofInt(toggleGroupHeight, 0)
                        : ValueAnimator.ofInt(0, toggleGroupHeight);
                animator.addUpdateListener(new ColorsHeightUpdateListener(ColorsTogglePreferenceGroup.this));
                animator.start();
                // Turning auto dark mode off always selects light; turning it on follows the
                // current system night mode. Either check fires the toggle listener, which
                // refreshes the children's enabled states.
                if (disabled) {
                    toggleGroup.check(R.id.light_button);
                } else {
                    toggleGroup.check(AppUtilsKt.isNightMode(getContext().getResources()) ? R.id.dark_button : R.id.light_button);
                }
                return true;
            }
        });
        toggleGroup = holder.itemView.findViewById(R.id.toggle_group);
        if (toggleGroupHeight == 0) {
            // An unspecified measure asks for the unconstrained size, giving the natural height as
            // the expand target before the view is collapsed to 0.
            toggleGroup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            toggleGroupHeight = toggleGroup.getMeasuredHeight();
            // Setting the layout height before the first layout makes the group start collapsed
            // without animating.
            toggleGroup.getLayoutParams().height = 0;
        }
        buttonContainer = holder.itemView.findViewById(R.id.button_container);
        ColorsClickListener clickListener = new ColorsClickListener(this);
        buttonContainer.findViewById(R.id.gradient_button).setOnClickListener(clickListener);
        buttonContainer.findViewById(R.id.wave_button).setOnClickListener(clickListener);

        SharedPreferences preferences = getSharedPreferences();

        // Gives both effect buttons the checked look that matches their stored flags.
        syncButtonState(preferences, "use_gradient");
        syncButtonState(preferences, "use_wave");
        // Once a button is checked, one of light and dark stays checked, so updateEnabledStates
        // always gets a definite mode.
        toggleGroup.setSingleSelection(true);
        toggleGroup.setSelectionRequired(true);
        toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Uncheck events are ignored; only the newly checked button decides the mode.
                if (isChecked) {
                    // Posted: the first call comes from onBindViewHolder, while the list is laid
                    // out and must not be told of changed items.
                    group.post(() -> updateEnabledStates(checkedId == R.id.dark_button));
                }
            }
        });
        // Initial mode is dark only when auto_dark_mode (default true) is on and the system is in
        // night mode; e.g. auto on with a light system selects light. This check triggers the
        // listener just added.
        toggleGroup.check(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("auto_dark_mode", true) && AppUtilsKt.isNightMode(getContext().getResources()) ? R.id.dark_button : R.id.light_button);
    }

    /**
     * Skips child 0. Children 1 to 3 are day colors, enabled only outside night mode, and children
     * from 4 on are night colors, enabled only in night mode. A child whose key ends in "2" also
     * needs useGradient. Example: with isNight true and useGradient false, every day child is
     * disabled, a night child keyed without "2" is enabled and one ending in "2" is disabled.
     * Every child from index 1 needs a non-null key.
     */
    public final void updateEnabledStates(boolean isNight) {
        for (int i = 1; i < getPreferenceCount(); i++) {
            Preference preference = getPreference(i);
            if (i - 1 < 3) {
                if (preference.getKey().endsWith("2")) {
                    preference.setEnabled(!isNight && useGradient);
                } else {
                    preference.setEnabled(!isNight);
                }
            } else if (preference.getKey().endsWith("2")) {
                preference.setEnabled(isNight && useGradient);
            } else {
                preference.setEnabled(isNight);
            }
        }
    }

    /**
     * Any key other than the two effect flags is ignored, since preferenceListener passes every
     * changed key here.
     */
    public final void syncButtonState(SharedPreferences preferences, String key) {
        MaterialButton button = null;
        if (key.equals("use_gradient")) {
            button = buttonContainer.findViewById(R.id.gradient_button);
        } else if (key.equals("use_wave")) {
            button = buttonContainer.findViewById(R.id.wave_button);
        }
        if (button != null) {
            // The buttons are left non-checkable, so taps do not toggle them. Checkable is
            // switched on only long enough to set the checked look from the stored value.
            button.setCheckable(true);
            button.setChecked(preferences.getBoolean(key, false));
            button.setCheckable(false);
        }
    }

    /**
     * Child positions in dialog_color_effect matter: 0 is the main switch, 1 the animate row, and
     * 2 to 5 the wave-only slider rows, shown only for the wave button.
     */
    public final void showEffectDialog(ViewGroup anchor, MaterialButton button) {
        final BottomSheetDialog dialog = new BottomSheetDialog(anchor.getContext(), 0);

        final boolean isGradient = button.getId() == R.id.gradient_button;
        final SharedPreferences prefs = getSharedPreferences();
        // Inflated with the anchor only for layout params, not attached; the view is handed to the
        // dialog below.
        ViewGroup dialogRoot = (ViewGroup) LayoutInflater.from(anchor.getContext()).inflate(R.layout.dialog_color_effect, anchor, false);

        SwitchMaterial centerSwitch = (SwitchMaterial) dialogRoot.getChildAt(0);
        centerSwitch.setText(button.getText());
        // Copies the button's start drawable so the switch shows the same icon.
        centerSwitch.setCompoundDrawablesRelative(button.getCompoundDrawablesRelative()[0], null, null, null);

        // The gradient state comes from the cached field, the wave state from storage with default
        // false.
        centerSwitch.setChecked(isGradient ? useGradient : prefs.getBoolean("use_wave", false));
        centerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Both effects persist their flag. For gradient, the cache is flipped and the
                // children are re-enabled against the current toggle selection, so second colors
                // follow at once.
                prefs.edit().putBoolean(isGradient ? "use_gradient" : "use_wave", isChecked).apply();
                if (isGradient) {
                    useGradient = !useGradient;
                    updateEnabledStates(toggleGroup.getCheckedButtonId() == R.id.dark_button);
                }
            }
        });
        // Null for pro users, so the badge slots stay empty.
        Drawable proBadge = isPro ? null : anchor.getContext().getDrawable(R.drawable.ic_pro_badge);
        ViewGroup animateSwitchContainer = (ViewGroup) dialogRoot.getChildAt(1);
        SwitchMaterial animateSwitch = (SwitchMaterial) animateSwitchContainer.getChildAt(1);
        animateSwitch.setText(isGradient ? R.string.animate_gradient : R.string.animate_wave);
        // The defaults differ: gradient animation is off and wave animation is on.
        animateSwitch.setChecked(prefs.getBoolean(isGradient ? "animate_gradient" : "animate_wave", !isGradient));
        animateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Free users cannot change gradient animation: the sheet is cancelled, an upgrade
                // dialog is shown, and nothing is persisted for this toggle.
                if (isGradient && !isPro) {
                    dialog.cancel();
                    Activity activity = getSettingsActivity(compoundButton.getContext());
                    if (activity == null) {
                        throw null;
                    }
                    final MaterialAlertDialogBuilder customDialog = new MaterialAlertDialogBuilder(activity);

                    // The message joins two strings with a space. Each button gets a
                    // SettingsDialogListener on the activity, distinguished by code 0 or 1.
                    customDialog.setMessage(activity.getString(R.string.pro_dialog_positive) + " " + activity.getString(R.string.animate_gradient));
                    customDialog.setTitle(R.string.pro_dialog_title);
                    customDialog.setPositiveButton(R.string.pro_dialog_positive, new SettingsDialogListener(0, activity));
                    customDialog.setNeutralButton(R.string.pro_dialog_neutral, new SettingsDialogListener(1, activity));
                    customDialog.show();
                } else {
                    prefs.edit().putBoolean(isGradient ? "animate_gradient" : "animate_wave", isChecked).apply();
                }
            }
        });
        if (isGradient && !isPro) {
            // The pro badge and extra start padding appear only for the locked gradient row.
            animateSwitchContainer.getChildAt(0).setVisibility(View.VISIBLE);
            // The extra start padding leaves room for the badge at child 0 beside the switch.
            int padding = anchor.getResources().getDimensionPixelOffset(R.dimen.animate_switch_padding_start);
            animateSwitch.setPaddingRelative(padding, 0, animateSwitch.getPaddingEnd(), 0);
            ((ImageView) animateSwitchContainer.getChildAt(0)).setImageDrawable(proBadge);
        }
        if (!isGradient) {
            ViewGroup numberContainer = (ViewGroup) dialogRoot.getChildAt(2);
            numberContainer.setVisibility(View.VISIBLE);
            Slider numberSlider = (Slider) numberContainer.getChildAt(1);
            // Stored defaults are 3 waves, height 3.5, frequency 8 and speed 5. Int settings are
            // saved truncated from the slider's float, e.g. 4.0 becomes 4.
            numberSlider.setValue(prefs.getInt("wave_number", 3));
            numberSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    prefs.edit().putInt("wave_number", (int) value).apply();
                }
            });
            ViewGroup heightContainer = (ViewGroup) dialogRoot.getChildAt(3);
            heightContainer.setVisibility(View.VISIBLE);
            Slider heightSlider = (Slider) heightContainer.getChildAt(1);
            heightSlider.setValue(prefs.getFloat("wave_height", 3.5f));
            heightSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    prefs.edit().putFloat("wave_height", value).apply();
                }
            });
            ViewGroup frequencyContainer = (ViewGroup) dialogRoot.getChildAt(4);
            frequencyContainer.setVisibility(View.VISIBLE);
            Slider frequencySlider = (Slider) frequencyContainer.getChildAt(1);
            frequencySlider.setValue(prefs.getInt("wave_frequency", 8));
            // Without pro the frequency slider is disabled and only shows the stored value.
            // Tapping the row shows the upgrade prompt instead.
            if (!this.isPro) {
                ((TextView) frequencyContainer.getChildAt(0)).setCompoundDrawablesRelativeWithIntrinsicBounds(proBadge, null, null, null);
                frequencySlider.setEnabled(false);
                // View.setForeground exists only from API 23, so older devices get no locked
                // overlay.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    frequencyContainer.setForeground(frequencyContainer.getContext().getDrawable(R.drawable.locked_row_foreground));
                }
                frequencyContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getSettingsActivity(view.getContext()).showUpgradePrompt();
                    }
                });
            } else {
                frequencySlider.addOnChangeListener(new Slider.OnChangeListener() {
                    @Override
                    public void onValueChange(Slider slider, float value, boolean fromUser) {
                        prefs.edit().putInt("wave_frequency", (int) value).apply();
                    }
                });
            }
            ViewGroup speedContainer = (ViewGroup) dialogRoot.getChildAt(5);
            speedContainer.setVisibility(View.VISIBLE);
            Slider speedSlider = (Slider) speedContainer.getChildAt(1);
            speedSlider.setValue(prefs.getInt("wave_speed", 5));
            speedSlider.addOnChangeListener(new Slider.OnChangeListener() {
                @Override
                public void onValueChange(Slider slider, float value, boolean fromUser) {
                    prefs.edit().putInt("wave_speed", (int) value).apply();
                }
            });
            // Only the listed skins draw waves; for any other skin, a hint header with a button to
            // the skins screen is added.
            String skin = AppUtilsKt.getStringPref(getContext(), "skin_spec", "paranoid");
            boolean drawsWaves = true;
            if (!skin.equals("paranoid") && !skin.equals("miui")
                    && !skin.equals("cOS") && !skin.equals("status")
                    && !skin.equals("ios") && !skin.equals("one_3")) {
                drawsWaves = false;
            }
            if (!drawsWaves) {
                // The themed wrapper applies SkinsHeaderTheme to the inflated header.
                ViewGroup skinsHeader = (ViewGroup) LayoutInflater.from(
                        new ContextThemeWrapper(getContext(), R.style.SkinsHeaderTheme)).inflate(R.layout.skins_header, dialogRoot, false);
                skinsHeader.setAlpha(1.0f);
                skinsHeader.setVisibility(View.VISIBLE);
                int margins = skinsHeader.getResources().getDimensionPixelOffset(R.dimen.skins_header_padding);
                skinsHeader.setPadding(margins, 0, margins, 0);
                ((TextView) skinsHeader.getChildAt(1)).setText(R.string.skins_hint);
                skinsHeader.findViewById(R.id.skins_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Leaving for the skins screen also turns wave animation on before the
                        // sheet closes.
                        dialog.cancel();
                        prefs.edit().putBoolean("animate_wave", true).apply();
                        view.getContext().startActivity(new Intent(view.getContext(), SkinsActivity.class));
                    }
                });
                // Inserted at index 1 only after every getChildAt lookup above, so the earlier
                // positions were still valid when read.
                dialogRoot.addView(skinsHeader, 1);
            }
        }
        // Registered on each opening, so flipping the main switch, which writes use_gradient or
        // use_wave, redraws the matching button in the row. ColorsCancelListener receives this
        // group and prefs for when the sheet is cancelled.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        dialog.setOnCancelListener(new ColorsCancelListener(this, prefs));
        
        dialog.setContentView(dialogRoot);
        dialog.setDismissWithAnimation(true);
        dialog.show();
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly; a listener
     * with no other reference could be collected and stop firing.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            syncButtonState(prefs, key);
        }
    };

    /**
     * Removes the listener registered by showEffectDialog; the dialog argument is not used.
     */
    public void onDialogDismiss(SharedPreferences preferences, DialogInterface dialog) {
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Empty, so tapping the group row itself runs none of the default preference click handling.
     */
    @Override
    public void performClick(View view) {

    }
}
