/*
 * Forwards each click, with the clicked view, to onButtonClick on the ColorsTogglePreferenceGroup
 * given at construction.
 */
package app.settings.support;

import android.view.View;

import com.welvelia.volume.app.ColorsTogglePreferenceGroup;

public final class ColorsClickListener implements View.OnClickListener {

    public final ColorsTogglePreferenceGroup preferenceGroup;

    public ColorsClickListener(ColorsTogglePreferenceGroup preferenceGroup) {
        this.preferenceGroup = preferenceGroup;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.preferenceGroup.onButtonClick(view);
    }
}
