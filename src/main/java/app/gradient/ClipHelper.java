package app.gradient;

import android.graphics.Path;

// Builds the rounded clip shared by the outline clip views.
public final class ClipHelper {
    /**
     * reset drops the previous shape, so repeated calls never stack rectangles.
     */
    public static void clipRoundRect(int left, int top, int right, int bottom, float radius, Path path) {
        path.reset();
        path.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW);
    }
}
