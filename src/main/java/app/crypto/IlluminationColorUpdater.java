/*
 * Animates a color change on an illumination drawable. On each animator frame it blends the
 * background paint and the highlight color by the animated fraction. It then pushes the new
 * highlight to every registered light source and redraws.
 */
package app.crypto;

import android.animation.ValueAnimator;

import androidx.core.graphics.ColorUtils;

import com.welvelia.volume.media.IlluminationDrawable;
import com.welvelia.volume.media.LightSourceDrawable;

/**
 * An update listener that animates the color change for an {@link IlluminationDrawable}
 */
public final class IlluminationColorUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final IlluminationDrawable drawable;
    public final int backgroundFromColor;
    public final int highlightFromColor;
    public final int highlightToColor;

    public IlluminationColorUpdater(IlluminationDrawable drawable, int backgroundFromColor,
                             int highlightFromColor, int highlightToColor) {
        this.drawable = drawable;
        this.backgroundFromColor = backgroundFromColor;
        this.highlightFromColor = highlightFromColor;
        this.highlightToColor = highlightToColor;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        Object animatedValue = animation.getAnimatedValue();
        // Frames with no animated value are skipped, so the float cast below never sees null.
        if (animatedValue == null) {
            return;
        }
        // The fraction is used as given: 0 keeps the from colors and 1 reaches the targets. The
        // background target is read live from drawable.backgroundColor on every frame, while the
        // highlight target is fixed at construction.
        float fraction = (float) animatedValue;

        // Evaluate the colors
        drawable.paint.setColor(ColorUtils.blendARGB(backgroundFromColor, drawable.backgroundColor, fraction));
        // Stored on the drawable so the loop below and later draws use the blended value; for
        // example, fraction 0.5 gives the midpoint of the from and to colors.
        drawable.highlightColor = ColorUtils.blendARGB(highlightFromColor, highlightToColor, fraction);

        // Update light source highlight colors
        for (LightSourceDrawable source : drawable.lightSources) {
            source.setHighlightColor(drawable.highlightColor);
        }

        drawable.invalidateSelf();
    }
}
