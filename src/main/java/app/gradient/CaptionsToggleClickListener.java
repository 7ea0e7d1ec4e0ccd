/*
 * Toggles the dialog between expanded and collapsed, then restarts its timeout and refreshes its
 * state and overlay in that order.
 */
package app.gradient;

import android.view.View;

public class CaptionsToggleClickListener implements View.OnClickListener {
    public final BaseVolumeDialog panel;

    public CaptionsToggleClickListener(BaseVolumeDialog panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        // Ignored while hiding, or when collapsed with no timeout queued.
        if (!panel.expanded && !panel.handler.hasMessages(BaseVolumeDialog.DialogHandler.TIMEOUT) || panel.hiding) {
            return;
        }
        // A panel caught mid-animation has the animation cancelled and is snapped to opaque with
        // no translation, so the toggle never starts from a partial fade or slide.
        if (panel.panel.getAlpha() != 1) {
            panel.panel.animate().cancel();
            panel.panel.setAlpha(1);
            panel.panel.setTranslationX(0);
            panel.panel.setTranslationY(0);
        }
        panel.expanded = !panel.expanded;
        panel.resetTimeout();
        panel.resetState();
        panel.animateOverlay();
    }
}
