package app.volume.slider;

import android.view.MotionEvent;
import android.view.View;

public final class OutsideTouchDismisser implements View.OnTouchListener {
    public final ExpandedPanel popup;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float eventX = event.getX();
            float eventY = event.getY();
            if (eventX > popup.anchorView.getX() + popup.anchorView.getWidth() ||
                    eventX < popup.anchorView.getX() ||
                    eventY > popup.anchorView.getY() + popup.anchorView.getHeight() ||
                    eventY < popup.anchorView.getY()) {
                popup.dismiss();
                return true;
            }
        }
        return false;
    }

    public OutsideTouchDismisser(ExpandedPanel expandedPanel) {
        this.popup = expandedPanel;
    }
}
