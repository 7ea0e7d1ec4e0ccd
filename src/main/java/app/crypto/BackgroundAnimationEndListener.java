package app.crypto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.welvelia.volume.media.IlluminationDrawable;

/**
 * An animator adapter that clears the {@link IlluminationDrawable#backgroundAnimation} reference
 * of an {@link IlluminationDrawable} when the animation ends
 */
public final class BackgroundAnimationEndListener extends AnimatorListenerAdapter {

    public final IlluminationDrawable drawable;

    /**
     * Create a new animation adapter
     *
     * @param drawable
     *         the drawable with the animation to clear
     */
    public BackgroundAnimationEndListener(IlluminationDrawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // onAnimationEnd also follows a cancel, so the reference is cleared in both cases. This
        // lets a new background animation start.
        drawable.backgroundAnimation = null;
    }
}
