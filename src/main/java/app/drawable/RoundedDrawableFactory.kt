package app.drawable

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object RoundedDrawableFactory {
    // The drawable resId, tinted with color; a shape also gets the corner radius.
    @JvmStatic
    fun create(context: Context, resId: Int, color: Int, cornerRadius: Float): Drawable? {
        // mutate, so the tint and radius don't change other drawables loaded from the same
        // resource. A missing resource gives null.
        val drawable = context.getDrawable(resId)?.mutate() ?: return null
        drawable.setTint(color)
        if (drawable is GradientDrawable) {
            drawable.cornerRadius = cornerRadius
        }
        return drawable
    }
}
