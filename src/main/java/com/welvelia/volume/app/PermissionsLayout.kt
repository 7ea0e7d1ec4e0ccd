package com.welvelia.volume.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.settings.support.MiuiVersionOffset
import app.settings.support.PermissionsAlphaUpdater
import com.welvelia.volumo.R
import unnamed.PermissionsClickListener

/**
 * The permissions panel over the main screen. It grows out of the fab, whose position MainActivity
 * passes in; child 0 is its content, which fades in during the second half of the opening.
 */
class PermissionsLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    companion object {
        @JvmStatic
        fun content(layout: PermissionsLayout): View = layout.getChildAt(0)
    }

    // True while open or opening
    var isShowing = false
        private set
    private var revealX = 0f
    private var revealY = 0f
    private var animator: ValueAnimator? = null

    // The fab is a sibling, so it is looked up through the parent
    private val fab: View
        get() = (parent as View).findViewById(R.id.r2147)

    /**
     * These are the reveal pivot, in this view's coordinates. They are read only when the next
     * animation starts.
     */
    fun setFabX(x: Float) {
        revealX = x
    }

    fun setFabY(y: Float) {
        revealY = y
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Wired after inflation, once the close button exists as a child.
        findViewById<View>(R.id.permissions_close).setOnClickListener(PermissionsClickListener(1, this))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The fab is found through the parent, which exists only once attached, so it is wired
        // here and not on inflate.
        fab.setOnClickListener(PermissionsClickListener(0, this))
    }

    // Taller on MIUI 11, which has the extra Do Not Disturb row
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is ignored; the height is always exactly this value.
        val height = MiuiVersionOffset.INSTANCE.invoke().toInt()
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    // The fab turns from red to green (activated) once nothing is missing
    fun setPermissionsMissing(missing: Boolean) {
        fab.isActivated = !missing
    }

    fun onPermissionsGranted() {
        setPermissionsMissing(false)
        animateVisibility(false)
    }

    fun onPrimaryButtonClick(forceClose: Boolean) {
        // This toggles the panel. With forceClose it only closes, for example while open or
        // already closed.
        animateVisibility(!forceClose && !isShowing)
    }

    fun onSecondaryButtonClick() {
        animateVisibility(false)
    }

    fun animateVisibility(show: Boolean) {
        // Repeated calls for the same state return early, so the animator for the screen behind is
        // not restarted.
        if (show == isShowing) return
        isShowing = show
        // isShowing is set before this cancel. Cancelling also runs the old onAnimationEnd, which
        // then sees the new state and does not hide a reopening view.
        animator?.cancel()
        // The view is visible during both directions; it becomes GONE only after a close ends.
        visibility = VISIBLE
        pivotX = revealX
        pivotY = revealY
        val alphaUpdater = PermissionsAlphaUpdater(this)
        animator = (if (show) ValueAnimator.ofFloat(0f, 1f) else ValueAnimator.ofFloat(1f, 0f)).apply {
            addUpdateListener {
                val progress = it.animatedValue as Float
                scaleX = progress
                scaleY = progress
                alphaUpdater.invoke(progress)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (!isShowing) visibility = GONE
                }
            })
            // Both directions take 300 ms and start from the full 0 or 1 scale, not from where a
            // cancelled run stopped.
            duration = 300
            start()
        }
        // Opening shrinks and greys the screen behind; closing restores it
        (context as MainActivity).createScaleAnimator(show).start()
    }
}
