package app.crypto;

import androidx.palette.graphics.Palette;

/**
 * Predicate to ensure the contrast is sufficient using {@link AppUtilsKt#isNotExtremeLightness(int, float[])}
 */
public final class DefaultContrastPredicate implements Palette.Filter {

    /**
     * Shared instance
     */
    public static final DefaultContrastPredicate instance = new DefaultContrastPredicate();

    /**
     * The class holds no state; use the shared instance.
     */
    private DefaultContrastPredicate() {
    }

    @Override
    public final boolean isAllowed(int color, float[] hsl) {
        return AppUtilsKt.isNotExtremeLightness(color, hsl);
    }
}
