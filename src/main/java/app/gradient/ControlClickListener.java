/*
 * Click handler that dismisses the dialog and then asks it to ensure its overlay, in that order.
 */
package app.gradient;

import android.view.View;

public class ControlClickListener implements View.OnClickListener {
    public final BaseVolumeDialog panel;

    public ControlClickListener(BaseVolumeDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        panel.dismiss();
        panel.ensureOverlay();
    }
}
