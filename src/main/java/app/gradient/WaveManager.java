package app.gradient;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.List;

/**
 * Wave settings the sliders read to draw a sine edge on their fill, and the animator that moves
 * the waves while the dialog is shown.
 */
public class WaveManager {
    private final List<BaseVolumeDialog.StreamRow> rows;
    public boolean animated = true;
    public int waveCount = 3;
    // dp
    public float waveHeight = 3.5f;
    public float frequency = 0.8f;
    // phase change per frame
    public float speed = -0.04f;
    public boolean waveEnabled = true;
    public float phase;
    private ValueAnimator animator;

    public WaveManager(List<BaseVolumeDialog.StreamRow> rows) {
        this.rows = rows;
    }

    public void setRunning(boolean running) {
        // An earlier animator is cancelled first, so two never advance the phase together.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!running)
            return;
        // The 0..1 value is unused. The animator is only a per-frame tick, repeating every second
        // without end.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> {
            // When not animated the phase freezes but the ticks continue.
            if (!animated)
                return;
            // At 60 frames per second a speed of -0.04 moves the phase by -2.4 each second.
            phase += speed;
            for (BaseVolumeDialog.StreamRow row : rows) {
                // Only visible rows are redrawn.
                if (row.rowView.getVisibility() == View.VISIBLE)
                    row.slider.invalidate();
            }
        });
        animator.start();
    }
}
