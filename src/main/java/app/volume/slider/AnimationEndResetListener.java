/*
 * Clears the rows' pending-refresh flag once an animation finishes; start and repeat do nothing.
 */
package app.volume.slider;

import android.animation.Animator;

public final class AnimationEndResetListener implements Animator.AnimatorListener {

    public final IosVolumeRows ios;

    public AnimationEndResetListener(IosVolumeRows iosVolumeRows) {
        this.ios = iosVolumeRows;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // Animator.cancel() calls onAnimationCancel and then this method, so a cancelled animation
        // also clears the flag.
        this.ios.setPendingRefresh(false);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }
}
