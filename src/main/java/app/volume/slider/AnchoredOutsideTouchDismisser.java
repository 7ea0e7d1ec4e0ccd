/*
 * Dismisses the owner row's expanded menu when a press lands outside the menu's rectangle. Below
 * the menu, that rectangle grows by the overlay view's height when an overlay exists, and by
 * nothing when it is null.
 */
package app.volume.slider;

import android.view.MotionEvent;
import android.view.View;

public final class AnchoredOutsideTouchDismisser implements View.OnTouchListener {
    public final ExpandableSliderRow owner;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float eventX = event.getX();
            float eventY = event.getY();
            float menuRight = owner.getExpandedMenu().getX() + owner.getExpandedMenu().getWidth();
            // Edges count as inside. With the menu at x=100 and width 200, a press at x=300 is
            // kept and one at x=300.5 dismisses.
            if (eventX > menuRight || eventX < owner.getExpandedMenu().getX()
                    || eventY > owner.getExpandedMenu().getY() + owner.getExpandedMenu().getHeight() + (owner.overlayView != null ? owner.overlayView.getHeight() : 0)
                    || eventY < owner.getExpandedMenu().getY()) {
                owner.dismiss();
                return true;
            }
        }
        // Moves, releases and presses inside return false, so the touched view still handles them.
        return false;
    }

    public AnchoredOutsideTouchDismisser(ExpandableSliderRow expandableSliderRow) {
        this.owner = expandableSliderRow;
    }
}
