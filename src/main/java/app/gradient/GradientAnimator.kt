/*
 * Drives an endless back-and-forth colour blend and pushes it as a two-colour gradient to the
 * slider of every visible row. colors[0] fades from startColor to endColor while colors[1] fades
 * the opposite way.
 */
package app.gradient

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.gradient.BaseVolumeDialog.StreamRow

class GradientAnimator(private val items: List<StreamRow>) {
    /**
     * Read on every frame, so a change takes effect from the next update.
     */
    @JvmField var startColor = 0
    @JvmField var endColor = 0
    @JvmField var paused = false
    @JvmField val colors = IntArray(2)
    /**
     * Each 1400 ms pass runs from 0 to 1 and the next pass reverses it, so the gradient swings out
     * and back. The single colors array is refilled in place and handed over on every frame.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).run {
        val evaluator = ArgbEvaluator.getInstance()
        duration = 1400
        repeatCount = ValueAnimator.INFINITE
        repeatMode = ValueAnimator.REVERSE
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            val progress = it.animatedFraction
            colors[0] = evaluator.evaluate(progress, startColor, endColor) as Int
            colors[1] = evaluator.evaluate(progress, endColor, startColor) as Int
            for (item in items) {
                if (item.rowView.visibility == View.VISIBLE) {
                    item.slider.setGradientColors(colors)
                    // While paused, the slider's colours are still updated, but no redraw is
                    // requested.
                    if (!paused) item.slider.invalidate()
                }
            }
        }
        this
    }

    /**
     * cancel stops at the current colours, and start restarts the cycle from the beginning.
     */
    fun setRunning(running: Boolean) {
        if (running) animator.start() else animator.cancel()
    }
}
