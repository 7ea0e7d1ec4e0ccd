/*
 * Animator listener for the ripple fade. Each frame writes the animated float into the ripple
 * alpha and redraws the light source.
 */
package app.crypto;

import android.animation.ValueAnimator;

import com.welvelia.volume.media.LightSourceDrawable;

public final class RippleFadeAlphaUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final LightSourceDrawable drawable;

    public RippleFadeAlphaUpdater(LightSourceDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Ripple alpha configuration
        RippleData rippleData = drawable.rippleData;

        Object value = animation.getAnimatedValue();
        // A missing value skips the frame instead of failing the cast.
        if (value == null) {
            return;
        }
        rippleData.alpha = (float) value;
        drawable.invalidateSelf();
    }
}
