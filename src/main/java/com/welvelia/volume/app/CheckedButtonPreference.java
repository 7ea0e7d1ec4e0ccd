/*
 * Presents a boolean setting as a Material button that mirrors its persisted value. Binding
 * restores the stored state into the button and then attaches a CheckedButtonListener built on
 * this preference. setChecked records a new state, and persists it only when the change listener
 * accepts it.
 */
package com.welvelia.volume.app;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.settings.support.CheckedButtonListener;

import com.google.android.material.button.MaterialButton;
import com.welvelia.volumo.R;

public class CheckedButtonPreference extends Preference {
    /**
     * Last known checked state. Each bind refreshes it from the button after restoring the
     * persisted value, which is false when nothing is stored.
     */
    public boolean checked;

    public CheckedButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_checked_button);
    }

    public void setChecked(MaterialButton button, boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        if (callChangeListener(checked)) {
            persistBoolean(checked);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        MaterialButton button = (MaterialButton) holder.itemView;
        button.setText(getTitle());
        button.setIcon(getIcon());
        // A rebound view still holds the listener of its last bind.
        button.clearOnCheckedChangeListeners();
        button.setChecked(getPersistedBoolean(false));
        checked = button.isChecked();

        // Added only after the restore above, so restoring the stored value is not reported as a
        // user change.
        button.addOnCheckedChangeListener(new CheckedButtonListener(this));
    }
}
