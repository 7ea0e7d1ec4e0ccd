/*
 * Deferred step posted by ExpandedPanel.setExpandedSize: mode 0 calls setExpandedSize again, and
 * mode 1 resizes the panel's window for the full-width or normal layout and pushes the new params
 * if the window is attached.
 */
package app.volume.slider

import android.content.res.Resources
import android.util.TypedValue
import android.view.Surface
import android.view.ViewGroup

class PanelRunnable(
    val mode: Int,
    val panel: ExpandedPanel,
    val fullWidth: Boolean,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> panel.setExpandedSize(fullWidth)
            1 -> {
                if (panel.windowParams != null) {
                    // In full width the window is as wide as the longer screen side and the panel
                    // has 64dp margins; any width beyond the current root width is shifted off one
                    // side depending on rotation.
                    if (fullWidth) {
                        val margin = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            64f,
                            Resources.getSystem().displayMetrics
                        ).toInt()
                        (panel.panel.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = margin
                        (panel.panel.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = margin
                        panel.windowParams!!.width = panel.screenHeight
                        val windowWidth = panel.windowParams!!.width
                        panel.windowParams!!.height = ViewGroup.LayoutParams.MATCH_PARENT
                        // E.g. a window 2400 wide with a root 2274 wide gives 126: the window
                        // moves by 63 and the margin on one side grows by 126.
                        val sizeDelta = windowWidth - panel.rootView.width
                        if (sizeDelta > 0) {
                            if (panel.windowManager.defaultDisplay.rotation == Surface.ROTATION_90) {
                                panel.windowParams!!.x = sizeDelta / 2
                                (panel.panel.layoutParams as ViewGroup.MarginLayoutParams).rightMargin += sizeDelta
                            } else {
                                panel.windowParams!!.x = -sizeDelta / 2
                                (panel.panel.layoutParams as ViewGroup.MarginLayoutParams).leftMargin += sizeDelta
                            }
                        }
                        if (panel.atBottom) {
                            panel.windowParams!!.y = 0
                        }
                    } else {
                        // In normal mode the window is full width and screen-height tall, and the
                        // bottom dock is lifted by statusBarHeight, which holds the navigation bar
                        // height there, when a navigation bar is shown.
                        panel.windowParams!!.width = ViewGroup.LayoutParams.MATCH_PARENT
                        panel.windowParams!!.height = panel.screenHeight
                        panel.windowParams!!.x = 0
                        (panel.panel.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = 0
                        (panel.panel.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = 0
                        if (panel.atBottom && !panel.navBarHidden) {
                            panel.windowParams!!.y = -panel.statusBarHeight
                        }
                    }
                    // Only an attached window's layout is updated.
                    if (panel.windowAdded) {
                        panel.windowManager.updateViewLayout(panel.rootView, panel.windowParams)
                    }
                }
            }
            else -> throw NullPointerException()
        }
    }
}
