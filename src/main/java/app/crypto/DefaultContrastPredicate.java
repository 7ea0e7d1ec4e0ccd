package app.crypto;

/**
 * Predicate to ensure the contrast is sufficient using {@link MediaColorUtils#isNotExtremeLightness(int, float[])}
 */
public final class DefaultContrastPredicate implements f.o.a.b.c {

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
    public final boolean a(int color, float[] hsl) {
        return MediaColorUtils.isNotExtremeLightness(color, hsl);
    }
}
