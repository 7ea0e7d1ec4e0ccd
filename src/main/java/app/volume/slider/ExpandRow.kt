/*
 * Drives a volume panel variant whose rounded slider clip widens or narrows between a single-row
 * and an expanded layout, with an ExpandableIndicator on moreButton tracking that state.
 * setupLayout sets the clip shape and the thumb size. resetState reads the shared expanded flag,
 * updates the indicator and calls animateWidth, applying visibility before an expand or after a
 * collapse finishes. applyGravity and onRowsUpdated both set moreButton's rotation, and
 * createHideAnimator removes the window and restores the collapsed width without animation.
 */
package app.volume.slider

import app.util.DimenUtils
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import app.crypto.adjustLightness
import app.crypto.isDarkColor
import app.crypto.setVisibleOrGone
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import com.welvelia.volume.volumedialog.ExpandableIndicator
import com.welvelia.volumo.R

class ExpandRow(context: Context, config: RowConfig) : BaseVolumeDialog(context, config) {


    /**
     * The clip corners use 8 dp and the clip starts locked at 64 dp before any resetState; the
     * thumb size, 6.5 dp in pixels, applies only to rows present now.
     */
    override fun setupLayout() {
        (sliderBackground as OutlineClipView).roundness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics)
        (sliderBackground as OutlineClipView).lockedWidth = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64).toInt()

        val sliderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, Resources.getSystem().displayMetrics)
        rows.forEach {
            it.slider.thumbSize = sliderSize
        }
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        modeIcon.imageTintList = accentTint
        // All three color slots of applyColors receive the accent color.
        applyColors(color, color, color, accentTint)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        // The ringer button's container gets a shifted background: adjustLightness with 7 when
        // isDarkColor reports the color dark, and with -4 otherwise.
        val extraColor = if (isDarkColor(color)) {
            adjustLightness(color, 7)
        } else {
            adjustLightness(color, -4)
        }
        (ringerButton.parent as View).backgroundTintList = ColorStateList.valueOf(extraColor)
        (ringerButton as ImageView).imageTintList = iconTint
        moreButton.imageTintList = iconTint
    }

    override fun applyGravity(value: Int) {
        // Reads the gravity property after the base call; LEFT rotates the indicator -90 degrees
        // and RIGHT 90, and other horizontal gravities change nothing.
        super.applyGravity(value)
        val parent = moreButton.parent as ViewGroup
        if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) {
            moreButton.rotation = -90f
            parent.layoutDirection = View.LAYOUT_DIRECTION_LTR
            (sliderBackground as OutlineClipView).setDummyRtl(false)
        } else if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) {
            moreButton.rotation = 90f
            parent.layoutDirection = View.LAYOUT_DIRECTION_RTL
            (sliderBackground as OutlineClipView).setDummyRtl(true)
        }
    }

    override fun resetState() {
        (moreButton as ExpandableIndicator).setExpanded(expanded)
        if (expanded) {
            applyVisibilityState()
            // Expanding: visibility changes first, then the post waits for layout so
            // sliderBackground's width reflects the expanded content.
            sliderBackground.post {
                val startWidth = panelContainer.width
                val endWidth = sliderBackground.width
                animateWidth(startWidth, endWidth, null)
            }
        } else {
            // Collapsing reads the widths at once and changes visibility only in onAnimationEnd,
            // after the clip has shrunk to the panelContainer width.
            val startWidth = sliderBackground.width
            val endWidth = panelContainer.width
            animateWidth(startWidth, endWidth, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    applyVisibilityState()
                }
            })
        }
    }

    /**
     * Each icon getter returns a two-element array of drawable ids; the voice-call pair repeats
     * one id.
     */
    override fun getSystemIcons(): IntArray {
        return intArrayOf(R.drawable.l1841, R.drawable.o1845)
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(R.drawable.j1857, R.drawable.j1858)
    }

    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.p1902, R.drawable.p1902)
    }

    fun animateWidth(startWidth: Int, endWidth: Int, listener: AnimatorListenerAdapter?) {
        // Each frame writes the animated integer width and invalidates sliderBackground; a null
        // listener, as on the expand path, means no end callback is attached.
        val animator = ValueAnimator.ofInt(startWidth, endWidth)
        animator.addUpdateListener {
            val width = it.animatedValue as Int
            (sliderBackground as OutlineClipView).lockedWidth = width
            sliderBackground.invalidate()
        }
        animator.interpolator = Interpolators.SHOW
        animator.duration = 300
        if (listener != null) {
            animator.addListener(listener)
        }
        animator.start()
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.q1855, R.drawable.h1861)
    }

    fun applyVisibilityState() {
        // Each toggled view follows expanded; extraButton changes only when showMediaOutput is
        // set.
        updateRowVisibility(currentRow)
        ringerButton.setVisibleOrGone(expanded)
        if (showMediaOutput) {
            extraButton.setVisibleOrGone(expanded)
        }
    }

    override fun getAlarmIcons(): IntArray {
        return intArrayOf(R.drawable.s1869, R.drawable.o1872)
    }

    override fun getNotificationIcons(): IntArray {
        return intArrayOf(R.drawable.y1897, R.drawable.t1898)
    }

    override fun getRingIcons(): IntArray {
        return intArrayOf(R.drawable.g1880, R.drawable.a1884)
    }

    override fun createHideAnimator(): ViewPropertyAnimator {
        // The indicator is collapsed immediately, before the 250 ms hide begins.
        if (expanded) {
            (moreButton as ExpandableIndicator).setExpanded(false)
        }
        return panel.animate().setDuration(250)
                .setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
                .withEndAction {
                    // Removal waits 50 ms more; expanded is then cleared and the clip width is
                    // reset directly, so the next show starts collapsed.
                    handler.postDelayed({
                        removeWindow()
                        // Collapse back to the single-row state once the panel is gone
                        if (expanded) {
                            expanded = false
                            applyVisibilityState()
                            (sliderBackground as OutlineClipView).lockedWidth = panelContainer.width
                        }
                    }, 50)
                }
    }

    override fun onWindowShown() {
        // Slides the panel back to translation 0 over 300 ms after fadeAnimator receives the
        // animator.
        val animator = panel.animate().translationX(0f)
                .setDuration(300)
                .setInterpolator(Interpolators.SHOW)
        fadeAnimator(animator, false)
        animator.start()
    }

    override fun onRowsUpdated() {
        modeIcon.setImageResource(R.drawable.g1880)
        modeIcon.imageTintList = accentTint
        // Sets rotation to 90 whatever the gravity; under LEFT gravity, whichever of this and
        // applyGravity runs last decides the final angle.
        moreButton.rotation = 90f
    }

    override fun getLayoutResId() = R.layout.w2646
    override fun getRowLayoutResId() = R.layout.b2660
    override fun getRingerResId() = R.drawable.h1892
}
