package app.settings.support;

import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import com.welvelia.volume.app.TipsLayout;

/**
 * Forwards each frame of a height animation to TipsLayout.onExpandAnimationUpdate, together with
 * the interpolator and start and end values fixed at construction.
 */
public final class TipsAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final TipsLayout tipsLayout;

    public final Interpolator interpolator;

    public final int startValue;

    public final int endValue;

    public TipsAnimationListener(TipsLayout tipsLayout, Interpolator interpolator, int startValue, int endValue) {
        this.tipsLayout = tipsLayout;
        this.interpolator = interpolator;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The values fixed at construction are passed on each frame, so one animation always runs
        // between the same two values.
        this.tipsLayout.onExpandAnimationUpdate(this.interpolator, this.startValue, this.endValue, valueAnimator);
    }
}
