package app.gradient;

import android.view.View;

// The ringer mode icon: cycles the ringer.
public class ControlClickListener2 implements View.OnClickListener {
    public final BaseVolumeDialog panel;

    public ControlClickListener2(BaseVolumeDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        // All ringer handling lives in the panel; this only forwards the click.
        panel.onRingerClick(v);
    }
}
