/*
 * Animator listener that advances the ripple by writing each animated float into its progress and
 * redrawing the light source.
 */
package app.crypto;

import android.animation.ValueAnimator;

import com.welvelia.volume.media.LightSourceDrawable;

public final class RippleProgressUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final LightSourceDrawable drawable;

    public RippleProgressUpdater(LightSourceDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Ripple configuration
        RippleData rippleData = drawable.rippleData;

        Object value = animation.getAnimatedValue();
        // Skipped when the animator has no value, so progress keeps its last frame.
        if (value == null) {
            return;
        }
        rippleData.progress = (float) value;
        drawable.invalidateSelf();
    }
}
