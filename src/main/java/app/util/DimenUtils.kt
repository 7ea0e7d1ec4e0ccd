package app.util

import android.content.res.Resources
import android.util.TypedValue

/**
 * The metrics come from Resources.getSystem(), so no Context is needed.
 */
object DimenUtils {
    // Converts a value in the given unit to pixels on this display.
    @JvmStatic
    fun applyDimension(unit: Int, value: Float): Float =
        TypedValue.applyDimension(unit, value, Resources.getSystem().displayMetrics)

    /**
     * An Int is widened to Float and takes the same conversion.
     */
    @JvmStatic
    fun applyDimension(unit: Int, value: Int): Float = applyDimension(unit, value.toFloat())
}
