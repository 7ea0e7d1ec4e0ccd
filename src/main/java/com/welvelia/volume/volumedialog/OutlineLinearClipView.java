/*
 * Linear layout that clips each child to a rounded rectangle. ClipHelper computes that rectangle
 * into clipPath from the locked width and height, roundness, centering and mirroring. A
 * LinearOutlineProvider given this view supplies the outline. The setters store values without
 * redrawing. Each drawChild rebuilds the clip, draws the child inside it and invalidates the
 * outline.
 */
package com.welvelia.volume.volumedialog;

import app.gradient.ClipHelper;
import app.gradient.OutlineClipView;
import app.gradient.LinearOutlineProvider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class OutlineLinearClipView extends LinearLayout implements OutlineClipView {
    public float roundness;
    public boolean dummyRtl;
    public boolean centerLayout;
    public final Path clipPath;

    public OutlineLinearClipView(Context context, AttributeSet attrs) {
        super(context, attrs,0);
        clipPath = new Path();
        // Only children are drawn, because this view has no content of its own.
        setWillNotDraw(true);
        setOutlineProvider(new LinearOutlineProvider(this));
    }
    /**
     * The default of -1 means unlocked: the non-centered clip falls back to the view's width or
     * height.
     */
    public int lockedWidth = -1;
    public int lockedHeight = -1;

    public float getRoundness() {
        return roundness;
    }

    public boolean getCenterLayout() {
        return centerLayout;
    }

    public void setCenterLayout(boolean centerLayout) {
        this.centerLayout = centerLayout;
    }

    public int getLockedWidth() {
        return lockedWidth;
    }

    @Override
    public void setLockedWidth(int lockedWidth) {
        this.lockedWidth = lockedWidth;
    }

    public int getLockedHeight() {
        return lockedHeight;
    }

    @Override
    public void setLockedHeight(int lockedHeight) {
        this.lockedHeight = lockedHeight;
    }

    @Override
    public void setRoundness(float roundness) {
        this.roundness = roundness;
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        canvas.save();

        // Centered mode clips to a strip 2 * roundness across the middle. Unlike the frame
        // version, a locked width of 0 already selects the vertical strip. When both locked sizes
        // are negative, clipPath is left as it was.
        if (centerLayout) {
            if (lockedWidth >= 0) {
                ClipHelper.clipRoundRect((int) (getWidth() / 2 - roundness), 0, (int) (getWidth() / 2 + roundness), getHeight(), roundness, clipPath);
            } else if (lockedHeight >= 0) {
                ClipHelper.clipRoundRect(0, (int) (getHeight() / 2 - roundness), getWidth(), (int) (getHeight() / 2 + roundness), roundness, clipPath);
            }
        } else {
            // Example with width 400 and lockedWidth 150: the clip is 0 to 150, or 250 to 400 when
            // dummyRtl is set. A lockedHeight of -1 gives the full height.
            int left = dummyRtl ? getWidth() - lockedWidth : 0;
            int right = lockedWidth < 0 || dummyRtl ? getWidth() : lockedWidth;
            int bottom = lockedHeight < 0 ? getHeight() : lockedHeight;
            ClipHelper.clipRoundRect(left, 0, right, bottom, roundness, clipPath);
        }

        canvas.clipPath(clipPath);
        // The child draws with the rounded clip applied.
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Undoes this child's clip before the next child is drawn.
        canvas.restore();
        // Refresh the outline so it follows the current clip.
        invalidateOutline();
        return result;
    }

    @Override
    public void setDummyRtl(boolean dummyRtl) {
        this.dummyRtl = dummyRtl;
    }
}
