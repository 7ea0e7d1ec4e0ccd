package app.crypto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.welvelia.volume.media.LightSourceDrawable;

/**
 * Ripple animator adapter that only resets values after the animation ends instead of being
 * canceled
 */
public final class RippleCancelAwareEndListener extends AnimatorListenerAdapter {

    public boolean wasCanceled;

    public final LightSourceDrawable drawable;

    public RippleCancelAwareEndListener(LightSourceDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // The flag is never reset, so after one cancel this listener skips every later reset.
        wasCanceled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onAnimationCancel is called before this, so a canceled animation keeps its values
        if (!wasCanceled) {
            // After a normal end the ripple returns to zero and the animation reference is
            // released.
            drawable.rippleData.progress = 0;
            drawable.rippleData.alpha = 0;
            drawable.rippleAnimation = null;
            drawable.invalidateSelf();
        }
    }
}
