/*
 * End listener that rewinds ripple progress to zero, drops the drawable's animation reference and
 * redraws. It also runs after a cancel, and it leaves alpha unchanged.
 */
package app.crypto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.welvelia.volume.media.LightSourceDrawable;

public final class RippleEndListener extends AnimatorListenerAdapter {

    public final LightSourceDrawable drawable;

    public RippleEndListener(LightSourceDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        drawable.rippleData.progress = 0;
        drawable.rippleAnimation = null;
        drawable.invalidateSelf();
    }
}
