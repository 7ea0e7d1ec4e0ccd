/*
 * Click listener that asks its media panel to launch the stored pending intent and passes along
 * the clicked view.
 */
package app.crypto;

import android.app.PendingIntent;
import android.view.View;

public final class PendingIntentClickListener implements View.OnClickListener {

    public final MediaPanel panel;
    public final PendingIntent intent;

    public PendingIntentClickListener(MediaPanel panel, PendingIntent intent) {
        this.panel = panel;
        this.intent = intent;
    }

    @Override
    public final void onClick(View v) {
        panel.launchIntent(intent, v);
    }
}
