/*
 * Animates the height of the group's toggleGroup view by writing each animated value straight into
 * its layout params.
 */
package app.settings.support;

import android.animation.ValueAnimator;

import com.welvelia.volume.app.ColorsTogglePreferenceGroup;

public class ColorsHeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ColorsTogglePreferenceGroup colorsGroup;

    public ColorsHeightUpdateListener(ColorsTogglePreferenceGroup preferenceGroup) {
        this.colorsGroup = preferenceGroup;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast needs an animator built with int values; with float values it would throw
        // ClassCastException.
        this.colorsGroup.toggleGroup.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
        // Changing the params alone does not re-measure the view, so a layout pass is requested
        // each frame.
        this.colorsGroup.toggleGroup.requestLayout();
    }
}
