/*
 * When a dialog is cancelled, calls onDialogDismiss on the captured ColorsTogglePreferenceGroup
 * with the captured SharedPreferences and the cancelled dialog.
 */
package app.settings.support;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.welvelia.volume.app.ColorsTogglePreferenceGroup;

public final class ColorsCancelListener implements DialogInterface.OnCancelListener {

    public final ColorsTogglePreferenceGroup preferenceGroup;

    public final SharedPreferences sharedPreferences;

    public ColorsCancelListener(ColorsTogglePreferenceGroup preferenceGroup, SharedPreferences sharedPreferences) {
        this.preferenceGroup = preferenceGroup;
        this.sharedPreferences = sharedPreferences;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // A cancel, such as back or a tap outside, goes through the same handler as a dismiss.
        this.preferenceGroup.onDialogDismiss(this.sharedPreferences, dialogInterface);
    }
}
