package app.crypto;

import androidx.palette.graphics.Palette;

/**
 * Predicate to ensure the contrast is sufficient
 *
 * @param threshold
 *         the minimum contrast threshold
 *
 * @see MediaNotificationHandler#isContrastSufficient(float, int, float[])
 */
public final class ContrastThresholdPredicate implements Palette.Filter {

    public final float threshold;

    public ContrastThresholdPredicate(float threshold) {
        this.threshold = threshold;
    }

    /**
     * The same fixed threshold is applied to every color with its HSL values.
     */
    @Override
    public final boolean isAllowed(int color, float[] hsl) {
        return MediaNotificationHandler.isContrastSufficient(threshold, color, hsl);
    }
}
