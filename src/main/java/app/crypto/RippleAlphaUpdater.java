/*
 * Animator listener that copies each animated float into the light source's ripple alpha and then
 * redraws it.
 */
package app.crypto;

import android.animation.ValueAnimator;

import com.welvelia.volume.media.LightSourceDrawable;

public final class RippleAlphaUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final LightSourceDrawable drawable;

    public RippleAlphaUpdater(LightSourceDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Update ripple alpha
        RippleData rippleData = drawable.rippleData;

        Object value = animation.getAnimatedValue();
        // Frames without a value are skipped, which leaves the previous alpha in place.
        if (value == null) {
            return;
        }
        rippleData.alpha = (float) value;
        drawable.invalidateSelf();
    }
}
