/*
 * Opens the system sound settings screen from the volume panel, dismissing the panel before the
 * launch.
 */
package app.gradient;

import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

public class SoundSettingsClickListener implements View.OnClickListener {
    public final BaseVolumeDialog panel;

    public SoundSettingsClickListener(BaseVolumeDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
        // NEW_TASK lets the launch start from a context that is not an activity, and CLEAR_TOP
        // reuses an existing settings task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        panel.dismiss();
        try {
            // Any failure to send is swallowed, leaving the panel dismissed and no screen opened.
            PendingIntent.getActivity(panel.context, 0, intent, 0).send();
        } catch (Throwable ignored) { }
    }
}
