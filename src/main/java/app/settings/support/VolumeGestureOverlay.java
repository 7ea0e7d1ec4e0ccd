/*
 * Adds a small touch-catching window beside the volume panel. The first drag past the touch slop
 * in each gesture asks the audio controller to show the volume UI for the panel's current stream.
 * The constructor builds the window parameters, hooks the panel's attach and detach, sizes the
 * strip and adds the view at once. Attach hides the strip; detach re-reads the panel's side,
 * height and offset before showing it again.
 */
package app.settings.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.crypto.AppUtilsKt;
import app.gradient.AudioVolumeController;
import app.gradient.BaseVolumeDialog;

/**
 * A thin strip at the panel's screen edge: a swipe on it opens the volume panel. It hides while
 * the panel is on screen.
 */
public class VolumeGestureOverlay {
    public final Context context;
    public final BaseVolumeDialog skinView;
    public final WindowManager windowManager;
    public final WindowManager.LayoutParams windowParams;
    public final View gestureView;
    /**
     * Read once from the gesture_show_bg preference; while it is false, the strip gets no
     * background.
     */
    public boolean showBackground;

    public final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            setStripVisible(false);
        }

        // The panel has been measured by now, so the strip takes its height.
        @Override
        public void onViewDetachedFromWindow(View v) {
            updateLayout();
            setStripVisible(true);
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public VolumeGestureOverlay(Context context, BaseVolumeDialog skinView, int widthDp) {
        this.context = context;
        this.skinView = skinView;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Height starts at 160 dp and is replaced by the panel's measured height once updateLayout
        // sees one. FLAG_NOT_FOCUSABLE keeps key input with the windows below.
        windowParams = new WindowManager.LayoutParams(
                AppUtilsKt.dpToPx(widthDp),
                AppUtilsKt.dpToPx(160),
                AppUtilsKt.getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        windowParams.setTitle("VolumeGesture");
        showBackground = AppUtilsKt.getBooleanPref(context, "gesture_show_bg", false);
        gestureView = new View(context);
        // The slop is in pixels, scaled for the display: the distance Android uses to tell a drag
        // from a tap.
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureView.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private boolean opened;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        opened = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // One show per gesture, once the finger has moved past the slop.
                        if (!opened && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) >= touchSlop) {
                            opened = true;
                            // With no current row, the swipe falls back to STREAM_MUSIC.
                            BaseVolumeDialog.StreamRow row = skinView.getCurrentRow();
                            ((AudioVolumeController) skinView.controller).showVolumeUi(
                                    row != null ? row.streamId : AudioManager.STREAM_MUSIC, AudioManager.FLAG_SHOW_UI);
                        }
                        break;
                }
                // Returning true, above all for ACTION_DOWN, is what makes the view receive the
                // MOVE events that follow.
                return true;
            }
        });
        skinView.panel.addOnAttachStateChangeListener(attachListener);
        // Runs before addView so the window is first created at the panel's side and, when the
        // panel can be measured, at its height.
        updateLayout();
        windowManager.addView(gestureView, windowParams);
    }

    /**
     * A rounded strip in the given colour, only when the background is to be shown.
     */
    public void setBackgroundTint(int color) {
        if (!showBackground)
            return;
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // 128 of 255 draws the tint at about half opacity.
        background.setAlpha(128);
        background.setCornerRadius(AppUtilsKt.dpToPx(8));
        gestureView.setBackground(background);
    }

    /**
     * Puts the strip on the panel's side, as tall as the panel and at its offset.
     */
    public void updateLayout() {
        View panel = skinView.panel;
        // Only the horizontal part of the panel's gravity is kept. Centring vertically makes
        // windowParams.y an offset from the screen's vertical centre.
        windowParams.gravity = (skinView.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL;
        // A detached panel gets an unconstrained measure pass; an attached one keeps the height
        // from its real layout.
        if (!panel.isAttachedToWindow())
            panel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // A zero height keeps the previous window height rather than collapsing the strip.
        if (panel.getMeasuredHeight() > 0)
            windowParams.height = panel.getMeasuredHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        // For example, topMargin 48 and bottomMargin 0 put the strip 48 px below centre. The cast
        // needs the panel to sit inside a FrameLayout.
        windowParams.y = params.topMargin - params.bottomMargin;
    }

    // A hidden strip lets touches through.
    private void setStripVisible(boolean visible) {
        gestureView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        else
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        // updateViewLayout throws for a view not attached to the window manager; any failure is
        // ignored so a panel attach or detach does not crash here.
        try {
            windowManager.updateViewLayout(gestureView, windowParams);
        } catch (Throwable ignored) {
        }
    }
}
