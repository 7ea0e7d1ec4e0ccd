/*
 * Sets one UltraSlider thumb size on press and restores another on release or cancel.
 */
package app.volume.slider

import android.view.MotionEvent
import android.view.View
import com.welvelia.volume.volumedialog.UltraSlider

internal class ThumbSizeTouchListener(
    private val thumbSizeDown: Float,
    private val thumbSizeUp: Float
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                (v as UltraSlider).setThumbSize(thumbSizeDown)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                (v as UltraSlider).setThumbSize(thumbSizeUp)
                // Redraws the slider with its restored thumb.
                v.invalidate()
            }
        }
        // Returns false so the slider still handles the touch itself.
        return false
    }
}
