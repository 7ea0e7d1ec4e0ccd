/*
 * Grows the panel from startScale to scale 1 with the hide curve, and slides it linearly from
 * startOffset to translationX 0, as the animated fraction runs from 0 to 1.
 */
package app.volume.slider

import android.animation.ValueAnimator
import app.gradient.Interpolators

internal class ScaleSlideListener(
    val owner: IosVolumeRows,
    val startScale: Float,
    val startOffset: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        if (owner.panel == null) return
        val animatedValue = valueAnimator.animatedValue as Float
        val view = owner.panel
        val scaleRange = 1f - startScale
        val easedGrowth = scaleRange * Interpolators.HIDE.getInterpolation(animatedValue)
        val finalScale = startScale + easedGrowth
        view.scaleX = finalScale
        view.scaleY = finalScale
        owner.panel.translationX = (1f - animatedValue) * startOffset
    }
}
