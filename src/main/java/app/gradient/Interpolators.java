/*
 * Shared easing curves for the panel's fade and slide animations.
 */
package app.gradient;

import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public final class Interpolators {
    /**
     * FADE_IN uses the same curve as HIDE, starting slowly and ending at speed, while FADE_OUT
     * eases out to a stop.
     */
    public static final Interpolator FADE_IN = new PathInterpolator(0.4f, 0f, 1f, 1f);
    public static final Interpolator FADE_OUT = new PathInterpolator(0f, 0f, 0.8f, 1f);
    // Panels slide in decelerating and leave accelerating.
    public static final Interpolator SHOW = new PathInterpolator(0f, 0f, 0.2f, 1f);
    public static final Interpolator HIDE = new PathInterpolator(0.4f, 0f, 1f, 1f);
}
