package app.crypto;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.Pair;

import com.welvelia.volumo.R;

import java.util.WeakHashMap;

/**
 * Determines whether or not a drawable instance is grayscale, detection includes basic channel
 * difference checks as well as vector drawable preemptive checks. Bitmaps are scaled down for the
 * sake of performance
 */
public final class ArtworkGrayscaleDetector {

    /**
     * Maximum bitmap size that is checked for grayscale
     *
     * @see R.dimen#v1614
     */
    public final int maxSize;
    /**
     * Matrix, pixel buffer, scratch bitmap, canvas and paint are reused across calls. Only one
     * scan may use them at a time.
     */
    public final Matrix matrix = new Matrix();
    public int[] pixels;

    public Bitmap scaledBitmap;
    public Paint paint;

    public Canvas canvas;

    /**
     * Keys are weak, so a cached bitmap can still be collected. Each value pairs the result with
     * the generation ID it was computed for, and the static lock guards access.
     */
    public final WeakHashMap<Bitmap, Pair<Boolean, Integer>> grayscaleCache = new WeakHashMap<>();

    public ArtworkGrayscaleDetector(Resources resources) {
        // Initialize maximum size check
        maxSize = resources.getDimensionPixelSize(R.dimen.v1614);
    }

    /**
     * Whether or not this bitmap instance is grayscale. Basic channel checks are done to determine
     * this, which is not consistent with proper color luminance checks
     *
     * @param bitmap
     *         the bitmap instance
     *
     * @return true if it's grayscale
     */
    public boolean isGrayscaleBitmap(Bitmap bitmap) {
        // Width and height
        int bitmapHeight = bitmap.getHeight();
        // A bitmap wider or taller than 64 px is drawn into a 64x64 scratch bitmap, with each axis
        // scaled on its own. A 640x320 bitmap scales by 0.1 and 0.2, and aspect is not kept.
        int bitmapWidth = bitmap.getWidth();

        // The bitmap
        Bitmap scaledBitmap = bitmap;

        // The actual patch size
        int patchSize = 64;

        // The bitmap is larger, setup the scaled rendering environment
        if (bitmapHeight > patchSize || bitmapWidth > patchSize) {
            if (this.scaledBitmap == null) {
                this.scaledBitmap = Bitmap.createBitmap(patchSize, patchSize, Bitmap.Config.ARGB_8888);
                this.canvas = new Canvas(this.scaledBitmap);
                this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.paint.setFilterBitmap(true);
            }
            this.matrix.reset();
            this.matrix.setScale(((float) patchSize) / bitmapWidth, ((float) patchSize) / bitmapHeight, 0, 0);
            // Clearing with SRC wipes the previous scan, so it can't show through transparent
            // areas.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            this.canvas.drawBitmap(bitmap, this.matrix, this.paint);

            bitmapHeight = patchSize;
            bitmapWidth = patchSize;
            scaledBitmap = this.scaledBitmap;
        }

        // Compute pixels count
        int pixelsCount = bitmapHeight * bitmapWidth;

        // The amount of pixels to read
        // This is at most 4096 (the max area assuming 64x64 max)
        if (pixels == null || pixels.length < pixelsCount) {
            // The buffer only grows. Unscaled bitmaps are at most 64x64, so it never exceeds 4096
            // entries.
            pixels = new int[pixelsCount];
        }
        int[] pixels = this.pixels;
        // Write the bitmap instance's pixels into the pixels array
        scaledBitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

        // The minimum alpha
        int minAlpha = 50;

        // A delta used for channel comparison
        int minColorDelta = 20;

        for (int i = 0; i < pixelsCount; i++) {
            // Read the pixel and channels
            int pixel = pixels[i];
            int alpha = (pixel >> 24) & 0xff;
            int red = (pixel >> 16) & 0xff;
            int green = (pixel >> 8) & 0xff;
            int blue = pixel & 0xff;

            // A pixel counts as gray if alpha is below 50, or every pair of channels differs by
            // less than 20. For (120, 135, 110), green minus blue is 25, so it fails.
            boolean nearlyTransparent = alpha < minAlpha;
            boolean redNearGreen = Math.abs(red - green) < minColorDelta;
            boolean redNearBlue = Math.abs(red - blue) < minColorDelta;
            boolean greenNearBlue = Math.abs(green - blue) < minColorDelta;

            boolean isGrayPixel = nearlyTransparent || (redNearGreen && redNearBlue && greenNearBlue);
            // The first colored pixel ends the scan.
            if (!isGrayPixel) {
                // One root cause of invalidity is enough
                return false;
            }
        }
        return true;
    }

    /**
     * Whether or not this drawable instance is grayscale. Vector drawables are immediately
     * grayscale, bitmaps use specialized channel checking instead of a luminance threshold, and
     * bitmaps larger than {@link #maxSize} are not grayscale
     *
     * @param drawable
     *         the drawable instance
     *
     * @return whether it is grayscale
     *
     * @see #isGrayscaleBitmap(Bitmap)
     */
    public boolean isGrayscaleDrawable(Drawable drawable) {
        // A null drawable is never grayscale.
        if (drawable == null) {
            return false;
        }

        // Vectors are accepted without reading pixels.
        if (drawable instanceof VectorDrawable) {
            // Vector drawables always count as grayscale
            return true;
        }

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() == null) {
                // No bitmap exists, just stop the check here
                return false;
            }

            // Obtain the shared bitmap
            Bitmap bitmap = bitmapDrawable.getBitmap();

            boolean isGrayscale = false;
            // A bitmap wider or taller than maxSize is not scanned and reports false.
            if (bitmap.getWidth() <= maxSize && bitmap.getHeight() <= maxSize) {
                // Obtain value
                Pair<Boolean, Integer> existingValue;
                boolean isCached;
                synchronized (lock) {
                    // Attempt to retrieve the value, valid only for the current generation ID
                    existingValue = grayscaleCache.get(bitmap);
                    // A cached result counts only for the same generation ID, so a bitmap changed
                    // since its last check is scanned again.
                    isCached = existingValue != null && existingValue.second == bitmap.getGenerationId();
                }

                if (!isCached) {
                    int generationId;
                    // Locking on this serializes use of the shared scratch buffers. The cache lock
                    // is not held during the scan, so lookups don't wait on it.
                    synchronized (this) {
                        // Perform grayscale check, again, need specific channel checks here rather than
                        // luminance
                        isGrayscale = isGrayscaleBitmap(bitmap);
                        generationId = bitmap.getGenerationId();
                    }

                    // Store value
                    synchronized (lock) {
                        grayscaleCache.put(bitmap, Pair.create(isGrayscale, generationId));
                    }
                } else {
                    isGrayscale = existingValue.first;
                }
            }
            return isGrayscale;
        }
        // Animations are judged by their first frame alone; with no frames the result is false.
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            // Check the first frame, if there is one
            return animationDrawable.getNumberOfFrames() > 0 && isGrayscaleDrawable(animationDrawable.getFrame(0));
        }
        // Every other drawable type reports false.
        return false;
    }

    // Shared detector instance and the lock guarding the cache
    public static ArtworkGrayscaleDetector instance;
    /**
     * The lock is static, so it guards the cache across all detector instances.
     */
    public static final Object lock = new Object();
}
