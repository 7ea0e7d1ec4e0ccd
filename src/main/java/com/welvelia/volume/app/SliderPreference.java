/*
 * An integer preference shown on a Material Slider. It reads its range, step and key handling from
 * SeekBarPreference attributes, clamps values to min and max, and persists them with persistInt.
 * User changes reach syncFromSlider, which asks the change listener before accepting a value.
 * During a touch drag, the tracking flag holds back updates until release. Key presses on the row
 * are forwarded to the bound slider. When the preference is not persistent, progress, min and max
 * survive through SavedState.
 */
package com.welvelia.volume.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.google.android.material.slider.Slider;
import com.welvelia.volumo.R;

public class SliderPreference extends Preference {
    /**
     * min and max bound every value that setProgressValue accepts.
     */
    public int min;
    public int max;
    /**
     * The last accepted, persisted value; the slider is reset to it when a change is rejected.
     */
    public int progress;
    /**
     * 0 means the slider's own step is adopted at the next bind.
     */
    public int stepSize;
    public boolean arrowKeysEnabled;
    /**
     * True from touch start to touch release; meanwhile user value changes are ignored, so the
     * drag commits once on release.
     */
    public boolean tracking;
    public Slider sliderView;
    /**
     * Handles user changes made outside a touch drag.
     */
    public Slider.OnChangeListener valueChangeListener = new Slider.OnChangeListener() {
        @Override
        public void onValueChange(Slider slider, float value, boolean fromUser) {
            if (fromUser) {
                if (!SliderPreference.this.tracking) {
                    SliderPreference.this.syncFromSlider(slider);
                }
            }
        }
    };

    public Slider.OnSliderTouchListener touchListener = new Slider.OnSliderTouchListener() {
        @Override
        public void onStartTrackingTouch(Slider slider) {
            tracking = true;
        }

        @Override
        public void onStopTrackingTouch(Slider slider) {
            tracking = false;
            // The final position is synced only if it differs from the accepted value.
            if (slider.getValue() != progress) {
                syncFromSlider(slider);
            }
        }
    };

    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only key-down events are handled. Left and right are passed on only when
            // arrowKeysEnabled is true; the centre and Enter keys are never passed to the slider.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            } else if (!arrowKeysEnabled && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                return false;
            } else if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
                // sliderView is set in onBindViewHolder, so keys arriving before the first bind
                // are not handled.
                if (sliderView == null) {
                    Log.e("SliderPreference", "Slider view is null and hence cannot be adjusted.");
                    return false;
                } else {
                    // The slider's result tells the row whether the key was consumed.
                    return sliderView.onKeyDown(keyCode, event);
                }
            } else {
                return false;
            }
        }
    };
    public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, defStyleAttr, defStyleRes);
        this.min = a.getInt(R.styleable.SeekBarPreference_min, 0);
        int max = a.getInt(R.styleable.SeekBarPreference_android_max, 100);
        // A max below min is raised to min, e.g. min 10 and max 5 give the range 10 to 10.
        if (max < min) max = min;
        if (max != this.max) {
            this.max = max;
            this.notifyChanged();
        }

        // The step is made positive and capped at max, e.g. -5 becomes 5, and 200 with max 100
        // becomes 100. A step of 0 leaves the field at 0.
        int stepSize = a.getInt(R.styleable.SeekBarPreference_seekBarIncrement, 0);
        if (stepSize != this.stepSize) {
            this.stepSize = Math.min(this.max, Math.abs(stepSize));
            this.notifyChanged();
        }
        // Arrow keys are forwarded by default.
        this.arrowKeysEnabled = a.getBoolean(R.styleable.SeekBarPreference_adjustable, true);
        a.recycle();
    }

    public SliderPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }


    public SliderPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.sliderPreferenceStyle);
    }

    public SliderPreference(Context context) {
        this(context, null);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, with 0 if it is absent.
        return a.getInt(index, 0);
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        // A persisted value takes priority over the default, and a null default counts as 0.
        int defValInt = defaultValue == null ? 0 : (int) defaultValue;

        this.setProgressValue(this.getPersistedInt(defValInt), true);
    }

    /**
     * Clamps to min and max, then truncates to int, e.g. with a range of 0 to 100, 150 becomes 100
     * and 42.7 becomes 42. It persists and optionally notifies only when the value differs from
     * progress.
     */
    public final void setProgressValue(float value, boolean notifyChanged) {
        if (value < min) {
            value = min;
        }

        if (value > max) {
            value = max;
        }

        if (value != progress) {
            progress = (int) value;

            this.persistInt(progress);
            if (notifyChanged) {
                this.notifyChanged();
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Progress, min and max are added to the saved state only when the preference is not persistent.
        if (isPersistent()) {
            return superState;
        }
        SavedState myState = new SavedState(superState);
        myState.progress = progress;
        myState.min = min;
        myState.max = max;
        return myState;
    }
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state that is not this class's SavedState is passed on unchanged.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        progress = myState.progress;
        min = myState.min;
        max = myState.max;
        // Notifying rebinds the row, so the slider picks up the restored range and value.
        this.notifyChanged();
    }

    public void syncFromSlider(Slider slider) {
        float sliderValue = slider.getValue();
        if (sliderValue != progress) {
            // If the change listener rejects the slider value, the slider is put back to progress, so it never
            // shows a value that was not saved.
            if (callChangeListener(sliderValue)) {
                // Passing false avoids a rebind, because the slider already shows the value.
                setProgressValue(sliderValue, false);
            } else {
                slider.setValue(progress);
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The listener sits on the whole row, so D-pad keys on the focused row move the slider.
        holder.itemView.setOnKeyListener(this.keyListener);
        sliderView = (Slider) holder.findViewById(R.id.seekbar);
        if (sliderView == null) {
            Log.e("SliderPreference", "Slider view is null in onBindViewHolder.");
        } else {
            sliderView.addOnChangeListener(valueChangeListener);
            sliderView.addOnSliderTouchListener(touchListener);
            // The range is set before the value, so progress falls inside it.
            sliderView.setValueFrom(min);
            sliderView.setValueTo(max);
            if (stepSize != 0) {
                sliderView.setStepSize(stepSize);
            } else {
                // Adopts the slider's own step, e.g. 1.0 becomes 1, so later binds set it
                // explicitly.
                stepSize = (int)sliderView.getStepSize();
            }
            sliderView.setValue(progress);
            sliderView.setEnabled(isEnabled());
        }
    }
    /**
     * Progress, min and max must be read in the same order they are written.
     */
    public static class SavedState extends Preference.BaseSavedState {
        public int progress;
        public int min;
        public int max;

        public SavedState(Parcel source) {
            super(source);
            progress = source.readInt();
            min = source.readInt();
            max = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
            dest.writeInt(min);
            dest.writeInt(max);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Rebuilds SavedState from a parcel through the reading constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
