/*
 * Closes the expandable slider view when a press lands beyond the panel's left, right, top or
 * bottom edge, and consumes that press. Everything else returns false so normal handling
 * continues.
 */
package app.volume.slider;

import android.view.MotionEvent;
import android.view.View;

public final class OutsideTouchDismisserThree implements View.OnTouchListener {
    public final ExpandableSliderView popup;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float eventX = event.getX();
            float eventY = event.getY();
            // An edge is inside. A panel at x=50 with width 100 keeps a press at x=150 and
            // dismisses one at x=151.
            if (eventX > popup.panel.getX() + popup.panel.getWidth() ||
                    eventX < popup.panel.getX() ||
                    eventY > popup.panel.getY() + popup.panel.getHeight() ||
                    eventY < popup.panel.getY()) {
                popup.dismiss();
                return true;
            }
        }
        return false;
    }

    public OutsideTouchDismisserThree(ExpandableSliderView expandableSliderView) {
        this.popup = expandableSliderView;
    }
}
