/*
 * Gives OutlineFrameClipView an outline built from its current size and clip fields, so its shadow
 * comes from the same rounded rect its children are clipped to. Every field is read afresh on each
 * getOutline call, so the outline follows the clip when the view's fields change.
 */
package app.gradient;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.welvelia.volume.volumedialog.OutlineFrameClipView;

// The outline follows the rect OutlineFrameClipView.drawChild clips to, so shadows match the clip.
public final class FrameOutlineProvider extends ViewOutlineProvider {
    public final OutlineFrameClipView view;

    public FrameOutlineProvider(OutlineFrameClipView view) {
        this.view = view;
    }

    @Override
    public void getOutline(View v, Outline outline) {
        int width = view.getWidth();
        int height = view.getHeight();
        float roundness = view.roundness;
        // Centered with a positive locked width: a pill twice the roundness wide over the full
        // height. For example, width 100 and roundness 20 give x 30 to 70.
        if (view.centerLayout && view.lockedWidth > 0) {
            outline.setRoundRect((int) (width / 2 - roundness), 0, (int) (width / 2 + roundness), height, roundness);
        } else if (view.centerLayout && view.lockedHeight > 0) {
            outline.setRoundRect(0, (int) (height / 2 - roundness), width, (int) (height / 2 + roundness), roundness);
        } else {
            // dummyRtl anchors the rect at the right edge, so width 100 and lockedWidth 40 give 60
            // to 100; a negative locked size lets that side fill the view.
            int left = view.dummyRtl ? width - view.lockedWidth : 0;
            int right = view.lockedWidth < 0 || view.dummyRtl ? width : view.lockedWidth;
            int bottom = view.lockedHeight < 0 ? height : view.lockedHeight;
            outline.setRoundRect(left, 0, right, bottom, roundness);
        }
    }
}
