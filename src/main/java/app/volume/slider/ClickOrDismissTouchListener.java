/*
 * On each press, clicks the rows' click target if the press falls inside the target's window
 * rectangle. Otherwise it dismisses the rows when the press lies outside the panel's bounds.
 */
package app.volume.slider;

import android.view.MotionEvent;
import android.view.View;

public final class ClickOrDismissTouchListener implements View.OnTouchListener {
    /**
     * Caller-supplied buffer that getLocationInWindow fills with [x, y] on every press, reused
     * across events.
     */
    public final int[] location;

    public final IosVolumeRows ios;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float eventX = event.getX();
            float eventY = event.getY();
            ios.getClickTarget().getLocationInWindow(location);
            if (eventX >= location[0] && eventX <= location[0] + ios.getClickTarget().getWidth() && eventY >= location[1] && eventY <= location[1] + ios.getClickTarget().getHeight()) {
                ios.getClickTarget().callOnClick();
                // False leaves the press unconsumed after forwarding the click, so the touched
                // view still receives it.
                return false;
            }
            // Reached only when the press missed the click target; edges of the panel count as
            // inside.
            if (eventX > ios.panel.getX() + ios.panel.getWidth() ||
                    eventX < ios.panel.getX() ||
                    eventY > ios.panel.getY() + ios.panel.getHeight() ||
                    eventY < ios.panel.getY()) {
                ios.dismiss();
                return true;
            }
        }
        return false;
    }

    public ClickOrDismissTouchListener(IosVolumeRows iosVolumeRows, int[] location) {
        this.ios = iosVolumeRows;
        this.location = location;
    }
}
