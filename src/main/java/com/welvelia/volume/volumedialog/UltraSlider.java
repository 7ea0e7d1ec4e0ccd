/*
 * Draws a track, a progress fill and a thumb, and turns touches into progress that stays between
 * min and max. Every change goes through the private setProgress, which clamps, redraws and tells
 * the SliderChangeListener only when the value really moved. onDraw and positionToProgress measure
 * from the same padded ends, with the thumb's radius held back at both ends of a thin track and
 * nothing held back for a pill. The inner TouchHelper keeps the state of one gesture, the down
 * point and the progress at down, and wraps a drag in onStartTrackingTouch and
 * onStopTrackingTouch. The gradient shader depends on size and orientation, so onSizeChanged and
 * setHorizontal both rebuild it through updateGradient.
 */
package com.welvelia.volume.volumedialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;

import app.gradient.WaveManager;
import app.util.DimenUtils;

/**
 * The volume slider of every row. Progress, min and max are in hundredths of a volume level, so a
 * drag moves smoothly and the dialog maps it back to a step. Vertical sliders fill from the bottom,
 * horizontal ones from the left.
 */
public class UltraSlider extends View {
    /**
     * Writing this field directly skips the gradient rebuild and redraw that setHorizontal
     * performs.
     */
    public boolean horizontal;
    /**
     * When true, setTouchActive scales the view by growFactor while it is touched.
     */
    public boolean growable;
    // Expandable sliders are pills: track and fill take the whole thickness of the view.
    private boolean expandable;
    /**
     * When true, a tap does not jump to the finger, and a drag moves progress relative to its
     * value at touch-down once it passes the touch slop.
     */
    private boolean onlySlide;
    /**
     * Scale applied on both axes while touched; 1.1 makes the slider 10% larger.
     */
    private float growFactor = 1.1f;
    /**
     * Kept within min and max by setProgress; min 0 and max 100 until a caller sets them.
     */
    private int progress;
    private int min;
    private int max = 100;
    /**
     * Also the length held back at each end of a thin track, 8 dp by default.
     */
    private float thumbSize = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8);
    // 0 round thumb, 1 rounded square
    private int thumbShape;
    /**
     * Upper limit on a thin track's thickness; a view narrower than 4 dp uses its own cross size
     * instead.
     */
    private final float trackThickness = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] gradientColors;
    private WaveManager waveManager;
    private SliderChangeListener onChangeListener;
    /**
     * One helper serves every gesture; its state is reset on each down.
     */
    private final TouchHelper touchHelper = new TouchHelper();
    /**
     * track, fill, clip and wave are reused on every draw rather than allocated in onDraw.
     */
    private final RectF track = new RectF();
    private final RectF fill = new RectF();
    private final Path clip = new Path();
    private final Path wave = new Path();

    /**
     * Progress and thumb start with the same colour; the background colour has a partial alpha.
     */
    public UltraSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressPaint.setColor(0xFF43DB7B);
        backgroundPaint.setColor(0x4D9E9E9E);
        thumbPaint.setColor(0xFF43DB7B);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Always redraws, even for the same value (BaseVolumeDialog.resetProgress relies on it); the
     * listener hears only real changes.
     */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Example with min 0 and max 1500: 1600 clamps to 1500. If progress is already 1500, changed
     * is false, so the view still redraws but the listener hears nothing.
     */
    private void setProgress(int value, boolean fromUser) {
        value = Math.max(min, Math.min(max, value));
        boolean changed = value != progress;
        progress = value;
        invalidate();
        if (changed && onChangeListener != null)
            onChangeListener.onProgressChanged(this, value, fromUser);
    }

    public int getMax() {
        return max;
    }

    /**
     * Lowering max below the current progress pulls progress down through setProgress, so the
     * listener hears it with fromUser false.
     */
    public void setMax(int max) {
        this.max = max;
        if (progress > max) setProgress(max);
        invalidate();
    }

    public int getMin() {
        return min;
    }

    /**
     * Raising min above the current progress pushes progress up the same way.
     */
    public void setMin(int min) {
        this.min = min;
        if (progress < min) setProgress(min);
        invalidate();
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    /**
     * The shader runs along the slider's length, so flipping orientation must rebuild it.
     */
    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        updateGradient();
        invalidate();
    }

    /**
     * Switching growth off drops any scale left over from a touch at once.
     */
    public void setGrowable(boolean growable) {
        this.growable = growable;
        if (!growable) {
            setScaleX(1f);
            setScaleY(1f);
        }
    }

    public float getGrowFactor() {
        return growFactor;
    }

    public void setGrowFactor(float growFactor) {
        this.growFactor = growFactor;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        invalidate();
    }

    public void setOnlySlide(boolean onlySlide) {
        this.onlySlide = onlySlide;
    }

    public void setWaveManager(WaveManager waveManager) {
        this.waveManager = waveManager;
        invalidate();
    }

    public Paint getProgressPaint() {
        return progressPaint;
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    @Nullable
    public Paint getThumbPaint() {
        return thumbPaint;
    }

    /**
     * While gradientColors have set a shader, the shader paints the fill and only this colour's
     * alpha still shows.
     */
    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setThumbColor(int color) {
        thumbPaint.setColor(color);
        invalidate();
    }

    public int getProgressBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public void setProgressBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public float getThumbSize() {
        return thumbSize;
    }

    // The thumb's radius in px.
    public void setThumbSize(float thumbSize) {
        this.thumbSize = thumbSize;
        invalidate();
    }

    public int getThumbShape() {
        return thumbShape;
    }

    public void setThumbShape(int thumbShape) {
        this.thumbShape = thumbShape;
        invalidate();
    }

    public int[] getGradientColors() {
        return gradientColors;
    }

    // The array is kept, not copied: GradientAnimator rewrites it every frame.
    public void setGradientColors(@Nullable int[] colors) {
        // Passing null leaves the current shader in place until updateGradient next runs on a
        // resize or setHorizontal.
        gradientColors = colors;
        if (colors != null) updateGradient();
    }

    /**
     * Rebuilds the progress shader from the gradient colours, running along the slider from its
     * empty end to its full end.
     */
    public void updateGradient() {
        // Before the first layout the size is 0, so the shader is cleared here and built later
        // from onSizeChanged.
        if (gradientColors == null || gradientColors.length < 2 || getWidth() == 0 || getHeight() == 0) {
            progressPaint.setShader(null);
        } else if (horizontal) {
            // The first colour sits at the left padding, where the fill starts.
            progressPaint.setShader(new LinearGradient(getPaddingLeft(), 0, getWidth() - getPaddingRight(), 0,
                    gradientColors, null, Shader.TileMode.CLAMP));
        } else {
            // The first colour sits at the bottom padding, since vertical sliders fill upwards.
            progressPaint.setShader(new LinearGradient(0, getHeight() - getPaddingBottom(), 0, getPaddingTop(),
                    gradientColors, null, Shader.TileMode.CLAMP));
        }
        invalidate();
    }

    public void setOnChangeListener(SliderChangeListener listener) {
        onChangeListener = listener;
    }

    public SliderChangeListener getOnChangeListener() {
        return onChangeListener;
    }

    /**
     * Pressed state (and growth) while touched, also when a skin's touch listener consumes the
     * events instead of the slider.
     */
    public void setTouchActive(boolean active) {
        // The scale animation lasts 150 ms and runs back to 1 when the touch ends.
        setPressed(active);
        if (growable)
            animate().scaleX(active ? growFactor : 1f).scaleY(active ? growFactor : 1f).setDuration(150).start();
    }

    public boolean isTouchHelperEnabled() {
        return isEnabled();
    }

    @Nullable
    public TouchHelper getTouchHelper() {
        return touchHelper;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGradient();
    }

    /**
     * Returns 0 when max is not above min, which avoids a division by zero. Example: min 0, max
     * 1500, progress 750 gives 0.5.
     */
    private float fraction() {
        return max > min ? (progress - min) / (float) (max - min) : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        // Size across the slider: height for a horizontal one, width for a vertical one.
        float cross = horizontal ? bottom - top : right - left;
        float thickness = expandable ? cross : Math.min(cross, trackThickness);
        float radius = thickness / 2f;
        // A thin track leaves room for the thumb at both ends; a pill keeps it inside.
        float inset = expandable ? 0 : thumbSize;
        float start, end, pos;
        if (horizontal) {
            float cy = (top + bottom) / 2f;
            start = left + inset;
            end = right - inset;
            track.set(start, cy - radius, end, cy + radius);
            // A pill's fill always spans at least one thickness, so its rounded end is whole.
            // Example: start 0, end 200, thickness 40, fraction 0.5 gives 40 + 0.5 × 160 = 120. A
            // thin track simply gives start + 0.5 × 200.
            pos = expandable ? start + thickness + fraction() * (end - start - thickness)
                    : start + fraction() * (end - start);
            fill.set(start, track.top, pos, track.bottom);
        } else {
            float cx = (left + right) / 2f;
            // Vertical coordinates grow downwards, so start is the bottom and pos falls as the
            // fraction rises.
            start = bottom - inset;
            end = top + inset;
            track.set(cx - radius, end, cx + radius, start);
            pos = expandable ? start - thickness - fraction() * (start - end - thickness)
                    : start - fraction() * (start - end);
            fill.set(track.left, pos, track.right, start);
        }
        canvas.drawRoundRect(track, radius, radius, backgroundPaint);

        // The save and restore keep the clip from cutting the thumb, which may stick out of a thin
        // track.
        canvas.save();
        clip.reset();
        clip.addRoundRect(track, radius, radius, Path.Direction.CW);
        canvas.clipPath(clip);
        // At min nothing is filled; otherwise a pill would still show a disc one thickness long.
        if (progress > min) {
            if (waveManager != null && waveManager.waveEnabled)
                drawWaves(canvas, pos, thickness);
            else
                canvas.drawRoundRect(fill, radius, radius, progressPaint);
        }
        canvas.restore();

        if (thumbSize > 0) {
            // The pill's thumb sits in the rounded end of the fill.
            float thumbPos = expandable ? (horizontal ? pos - radius : pos + radius) : pos;
            float cx = horizontal ? thumbPos : track.centerX();
            float cy = horizontal ? track.centerY() : thumbPos;
            // Any value other than 1 draws a circle; shape 1 is a square of side 2 × thumbSize
            // with corners of radius thumbSize/3.
            if (thumbShape == 1) {
                canvas.drawRoundRect(cx - thumbSize, cy - thumbSize, cx + thumbSize, cy + thumbSize,
                        thumbSize / 3f, thumbSize / 3f, thumbPaint);
            } else {
                canvas.drawCircle(cx, cy, thumbSize, thumbPaint);
            }
        }
    }

    /**
     * The fill with a sine edge, drawn as waveCount layers of rising alpha, each a little out of
     * phase; the last one is opaque.
     */
    private void drawWaves(Canvas canvas, float pos, float thickness) {
        WaveManager waves = waveManager;
        // waveHeight is taken as dp and converted to px for the amplitude.
        float amp = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, waves.waveHeight);
        int layers = Math.max(1, waves.waveCount);
        int alpha = progressPaint.getAlpha();
        for (int i = 0; i < layers; i++) {
            // Each layer drifts at its own speed (1 + 0.3·i times the phase) and starts
            // 2π·i/layers apart, so the edges never line up.
            double shift = waves.phase * (1 + i * 0.3f) + i * 2 * Math.PI / layers;
            wave.reset();
            if (horizontal) {
                wave.moveTo(track.left, track.top);
                // Samples every 2 px, running up to 2 px past the end so the edge reaches the far
                // side; frequency counts sine cycles per thickness.
                for (float y = track.top; y <= track.bottom + 2; y += 2)
                    wave.lineTo(pos + amp * (float) Math.sin(2 * Math.PI * waves.frequency * (y - track.top) / thickness + shift), y);
                wave.lineTo(track.left, track.bottom);
            } else {
                // The edge runs across the track at height pos, and the path closes along the
                // bottom, so the area below the wave is filled.
                wave.moveTo(track.left, track.bottom);
                for (float x = track.left; x <= track.right + 2; x += 2)
                    wave.lineTo(x, pos + amp * (float) Math.sin(2 * Math.PI * waves.frequency * (x - track.left) / thickness + shift));
                wave.lineTo(track.right, track.bottom);
            }
            wave.close();
            // Example with 3 layers and alpha 255: the layers draw at 85, 170 and 255.
            progressPaint.setAlpha(alpha * (i + 1) / layers);
            canvas.drawPath(wave, progressPaint);
        }
        // The paint is shared with the plain fill and handed out by getProgressPaint, so its alpha
        // must be put back.
        progressPaint.setAlpha(alpha);
    }

    /**
     * Turns a touch position into progress.
     */
    private int positionToProgress(MotionEvent e) {
        // The result may fall outside min and max when the finger is past an end; setProgress
        // clamps it. Example: width 216, no padding, thumb 8 gives ends 8 and 208; x = 108 gives
        // 0.5, and with max 1500 gives 750.
        float fraction;
        if (horizontal) {
            float start = getPaddingLeft() + (expandable ? 0 : thumbSize);
            float end = getWidth() - getPaddingRight() - (expandable ? 0 : thumbSize);
            // The floor of 1 px avoids a division by zero when the view is too small to hold a
            // track.
            fraction = (e.getX() - start) / Math.max(1f, end - start);
        } else {
            float start = getHeight() - getPaddingBottom() - (expandable ? 0 : thumbSize);
            float end = getPaddingTop() + (expandable ? 0 : thumbSize);
            fraction = (start - e.getY()) / Math.max(1f, start - end);
        }
        return min + Math.round(fraction * (max - min));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider returns false, so the events go on to the views beneath it.
        if (!isEnabled())
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recording the down point first lets a later onlySlide drag measure from it.
            touchHelper.handleTouch(event);
            setTouchActive(true);
            // A plain tap jumps to the finger unless only sliding is allowed.
            if (!onlySlide) {
                // Tracking starts before the jump, so the listener hears onStartTrackingTouch
                // before the first onProgressChanged.
                touchHelper.startTracking();
                setProgress(positionToProgress(event), true);
            }
            return true;
        }
        return touchHelper.handleTouch(event);
    }

    /**
     * Tracks one gesture. A skin whose touch listener swallowed ACTION_DOWN hands it in here, so
     * the drag that the slider then receives starts from the right place.
     */
    public final class TouchHelper {
        /**
         * Reset on every down: where the touch began, the progress then, whether a down was seen,
         * and whether a drag is under way.
         */
        private float downX, downY;
        private int downProgress;
        private boolean downSeen;
        private boolean tracking;

        public boolean handleTouch(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down(event);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // If no down reached the helper, the first move stands in as the down point.
                    if (!downSeen) down(event);
                    if (!tracking) {
                        // Movement is measured only along the slider's axis.
                        float moved = horizontal ? event.getX() - downX : event.getY() - downY;
                        // Only onlySlide drags wait for the touch slop; otherwise tracking starts
                        // on the first move.
                        if (onlySlide && Math.abs(moved) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
                            return true;
                        startTracking();
                    }
                    track(event);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (tracking) {
                        // UP applies the final position; CANCEL keeps the last value reached.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) track(event);
                        tracking = false;
                        if (onChangeListener != null) onChangeListener.onStopTrackingTouch(UltraSlider.this);
                    }
                    // Clearing downSeen makes the next gesture take a fresh down point, and the
                    // pressed state ends even if no drag began.
                    downSeen = false;
                    setTouchActive(false);
                    return true;
            }
            // Other actions, such as extra pointers, are left unhandled.
            return false;
        }

        private void down(MotionEvent event) {
            downX = event.getX();
            downY = event.getY();
            downProgress = progress;
            downSeen = true;
            // Clears any drag left from an earlier gesture.
            tracking = false;
        }

        private void startTracking() {
            tracking = true;
            // Stops a scrolling parent from taking over the drag.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            if (onChangeListener != null) onChangeListener.onStartTrackingTouch(UltraSlider.this);
        }

        private void track(MotionEvent event) {
            if (onlySlide) {
                float length = horizontal ? getWidth() : getHeight();
                float moved = horizontal ? event.getX() - downX : downY - event.getY();
                // Uses the whole view's length, not the track's. Example: height 400, range 1500,
                // finger moved 100 px up gives +375 from downProgress; for vertical sliders downY
                // − y makes upward movement positive.
                setProgress(downProgress + Math.round(moved / Math.max(1f, length) * (max - min)), true);
            } else {
                setProgress(positionToProgress(event), true);
            }
        }
    }

    /**
     * During a drag the calls run start, then changes, then stop; setProgress, setMin and setMax
     * can also send changes with fromUser false.
     */
    public interface SliderChangeListener {
        void onStartTrackingTouch(UltraSlider slider);

        void onProgressChanged(UltraSlider slider, int progress, boolean fromUser);

        void onStopTrackingTouch(UltraSlider slider);
    }
}
