/*
 * Mutable set of ripple drawing values: position, opacity, animation progress, size range and
 * highlight. Animator listeners change alpha and progress in place on the drawable's instance, and
 * end listeners reset them.
 */
package app.crypto;

import org.jetbrains.annotations.NotNull;

/**
 * A struct of ripple data
 *
 * @see com.welvelia.volume.media.LightSourceDrawable#rippleData
 */
public final class RippleData {

    public float x;
    public float y;
    public float alpha;
    public float progress;
    public float minSize;
    public float maxSize;
    public float highlight;

    public RippleData(float x, float y, float alpha, float progress, float minSize, float maxSize,
               float highlight) {
        this.x = x;
        this.y = y;
        this.alpha = alpha;
        this.progress = progress;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.highlight = highlight;
    }

    @Override
    public boolean equals(Object o) {
        // Check same instance
        if (this == o) {
            return true;
        }
        // null and instance type
        if (!(o instanceof RippleData)) {
            return false;
        }

        // Each field is compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // unlike ==.
        RippleData other = (RippleData) o;

        // Compare values
        return Float.compare(x, other.x) == 0
                && Float.compare(y, other.y) == 0
                && Float.compare(alpha, other.alpha) == 0
                && Float.compare(progress, other.progress) == 0
                && Float.compare(minSize, other.minSize) == 0
                && Float.compare(maxSize, other.maxSize) == 0
                && Float.compare(highlight, other.highlight) == 0;
    }

    @NotNull
    @Override
    public String toString() {
        return "RippleData(x=" + x + ", y=" + y + ", alpha=" + alpha + ", progress=" + progress + ", minSize=" + minSize + ", maxSize=" + maxSize + ", highlight=" + highlight + ")";
    }
}
