/*
 * Dialog button listener that sends the user to the system notification access settings through
 * VolumeSettingsFragment.openNotificationAccessSettings, with the captured context.
 */
package app.settings.support;

import android.content.Context;
import android.content.DialogInterface;

public final class NotificationAccessDialogListener implements DialogInterface.OnClickListener {

    public final Context context;

    public NotificationAccessDialogListener(Context context) {
        this.context = context;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        VolumeSettingsFragment.openNotificationAccessSettings(this.context);
    }
}
