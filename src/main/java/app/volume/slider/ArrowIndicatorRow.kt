/*
 * Drives a volume panel variant whose rounded slider clip widens or narrows between a single-row
 * and an expanded layout, with a back button and an arrow icon changing alongside it. setupLayout
 * must run first: it binds the lateinit backButton and installs the drawables that setAccentColor,
 * applyGravity, applyBackgroundTint and resetState later cast and tint. The back button's click
 * clears expanded and calls resetState, which reads that shared flag to pick a direction, animates
 * the widths over 300 ms, and applies visibility before an expand or after a collapse.
 * createHideAnimator removes the window and snaps everything back to the collapsed state.
 */
package app.volume.slider

import app.util.DimenUtils
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.util.MathUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import app.crypto.lastElement
import app.crypto.setVisibleOrGone
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import com.welvelia.volumo.R

class ArrowIndicatorRow(context: Context, config: RowConfig) : BaseVolumeDialog(context, config) {

    /**
     * Bound in setupLayout; reading it before then throws, because it is lateinit.
     */
    lateinit var backButton: View
    /**
     * Animated icon of moreButton: progress 1 draws the arrow and 0 the three-bar shape, and
     * resetState moves it between them on each frame.
     */
    val arrowDrawable = DrawerArrowDrawable(context)

    init {
        // Starts in the arrow pose, the same value createHideAnimator restores when it collapses
        // the panel.
        arrowDrawable.progress = 1f
    }

    override fun setupLayout() {
        (sliderBackground as OutlineClipView).roundness = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics)
        (sliderBackground as OutlineClipView).lockedWidth = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64).toInt()

        // 6 dp converted to pixels with the system display metrics, applied to every row present
        // at this point; copyRowStyle repeats the shape for the newest row.
        val sliderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, Resources.getSystem().displayMetrics)
        rows.forEach {
            it.slider.thumbSize = sliderSize
            it.slider.thumbShape = 1
        }
        backButton = panel.findViewById(R.id.m2062)
        backButton.setOnClickListener {

            // Clearing expanded before resetState makes it play the collapse direction.
            expanded = false
            resetState()
            resetTimeout()
        }

        // The back button gets its own drawable fixed at progress 1, separate from arrowDrawable,
        // so only moreButton's icon animates.
        val drawable = DrawerArrowDrawable(context)
        drawable.progress = 1f
        (backButton as ImageView).setImageDrawable(drawable)
        moreButton.setImageDrawable(arrowDrawable)
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        modeIcon.imageTintList = accentTint
        extraButton.imageTintList = accentTint
        // Both arrow drawables take the raw accent color; the backButton cast below assumes
        // setupLayout already installed a DrawerArrowDrawable.
        arrowDrawable.color = color
        ((backButton as ImageView).drawable as DrawerArrowDrawable).color = color
        applyColors(color, color, color, accentTint)
    }

    override fun onRowsUpdated() {
        modeIcon.setImageResource(R.drawable.g1880)
        modeIcon.imageTintList = accentTint
    }

    override fun copyRowStyle() {
        super.copyRowStyle()
        // After the base copy, the row returned by rows.lastElement() gets the same thumb shape
        // that setupLayout gave the others.
        rows.lastElement().slider.thumbShape = 1
    }

    override fun applyGravity(value: Int) {
        super.applyGravity(value)
        // The arrow is turned 180 degrees whichever side the panel is on.
        moreButton.rotation = 180f
        val parent = moreButton.parent as ViewGroup
        val backParent = backButton.parent as ViewGroup
        // Tests the gravity property after super.applyGravity, not the value argument; horizontal
        // gravities other than LEFT or RIGHT leave every layout direction untouched.
        if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) {
            parent.layoutDirection = View.LAYOUT_DIRECTION_LTR
            backParent.layoutDirection = View.LAYOUT_DIRECTION_LTR
            (panelContainer.parent as View).layoutDirection = View.LAYOUT_DIRECTION_LTR
            (sliderBackground as OutlineClipView).setDummyRtl(false)
        } else if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) {
            parent.layoutDirection = View.LAYOUT_DIRECTION_RTL
            backParent.layoutDirection = View.LAYOUT_DIRECTION_RTL
            (panelContainer.parent as View).layoutDirection = View.LAYOUT_DIRECTION_RTL
            (sliderBackground as OutlineClipView).setDummyRtl(true)
        }
    }

    override fun applyBackgroundTint(color: Int) {
        // After the base tint, the back button's container copies streamContainer's tint list so
        // both surfaces match.
        super.applyBackgroundTint(color)
        (backButton.parent as View).backgroundTintList = streamContainer.backgroundTintList
        extraButton.imageTintList = accentTint
        (ringerButton as ImageView).imageTintList = iconTint
    }

    override fun resetState() {
        // Stays disabled until onAnimationEnd, so moreButton cannot start a second run over this
        // one.
        moreButton.isEnabled = false
        // When expanding, visibility changes come first so the posted block measures the expanded
        // layout; when collapsing they wait for onAnimationEnd.
        if (expanded) {
            applyVisibilityState()
        }
        // Posting defers the width reads until after the pending layout pass.
        sliderBackground.post {
            // Expanding goes from panelContainer width to sliderBackground width and collapsing
            // the reverse; the back button grows from 0 to panelContainer width on expand and
            // shrinks back on collapse.
            val startWidth = if (expanded) panelContainer.width.toFloat() else sliderBackground.width.toFloat()
            val endWidth = if (expanded) sliderBackground.width.toFloat() else panelContainer.width.toFloat()

            val startBackWidth = if (expanded) 0f else panelContainer.width.toFloat()
            val endBackWidth = if (expanded) panelContainer.width.toFloat() else 0f

            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.addUpdateListener {
                val factor = it.animatedValue as Float
                // Linear blend per frame: with start 200, end 400 and factor 0.25 the clip width
                // is 250 px; the SHOW interpolator shapes factor, not the lerp.
                val width = MathUtils.lerp(startWidth, endWidth, factor).toInt()
                (sliderBackground as OutlineClipView).lockedWidth = width
                sliderBackground.invalidate()
                // Expanding runs the arrow from 1 to 0 and fades the back button in; collapsing
                // mirrors both.
                arrowDrawable.progress = if (expanded) 1 - factor else factor
                backButton.alpha = if (expanded) factor else 1 - factor
                if (showMediaOutput) {
                    extraButton.alpha = if (expanded) factor else 1 - factor
                }
                // The width is written into the existing layoutParams, so requestLayout is needed
                // for it to take effect.
                backButton.layoutParams.width = MathUtils.lerp(startBackWidth, endBackWidth, factor).toInt()
                backButton.requestLayout()
            }
            animator.interpolator = Interpolators.SHOW
            animator.duration = 300
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    moreButton.isEnabled = true
                    // A collapse changes visibility only after the shrink has finished.
                    if (!expanded) {
                        applyVisibilityState()
                    }
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }
            })
            animator.start()
        }
    }

    override fun setStreams(streams: IntArray) {
        // moreButton's parent shows only when more than one stream id is set; with a single stream
        // it is GONE.
        super.setStreams(streams)
        (moreButton.parent as View).visibility = if (streamIds.size > 1) View.VISIBLE else View.GONE
    }

    override fun getSystemIcons(): IntArray {
        // Each icon getter returns a two-element array of drawable ids; the voice-call pair
        // repeats one id.
        return intArrayOf(R.drawable.l1841, R.drawable.o1845)
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(R.drawable.j1857, R.drawable.j1858)
    }

    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.p1902, R.drawable.p1902)
    }

    fun applyVisibilityState() {
        // Shared by resetState and createHideAnimator; each toggled view follows expanded, and
        // extraButton only when showMediaOutput is set.
        updateRowVisibility(currentRow)
        backButton.setVisibleOrGone(expanded)
        ringerButton.setVisibleOrGone(expanded)
        if (showMediaOutput) {
            extraButton.setVisibleOrGone(expanded)
        }
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.j1856, R.drawable.q1862)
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
        // The interpolator is picked from expanded when the animator is built, not when it ends.
        return panel.animate().setDuration(250)
                .setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
                .withEndAction {
                    // Window removal waits a further 50 ms after the 250 ms animation.
                    handler.postDelayed({
                        removeWindow()
                        // Collapse back to the single-row state once the panel is gone
                        if (expanded) {
                            // Snaps each animated property to its collapsed value without
                            // animation: arrow at 1, back button width 0, clip width equal to
                            // panelContainer.
                            expanded = false
                            applyVisibilityState()
                            extraButton.alpha = 0f
                            arrowDrawable.progress = 1f
                            (sliderBackground as OutlineClipView).lockedWidth = panelContainer.width
                            backButton.layoutParams.width = 0
                        }
                    }, 50)
                }
    }

    override fun onWindowShown() {
        // Slides the panel back to translation 0 over 300 ms; fadeAnimator receives the same
        // animator before it starts.
        val animator = panel.animate().translationX(0f)
                .setDuration(300)
                .setInterpolator(Interpolators.SHOW)
        fadeAnimator(animator, false)
        animator.start()
    }

    override fun getLayoutResId() = R.layout.r2645
    override fun getRowLayoutResId() = R.layout.s2659
    override fun getRingerResId() = R.drawable.h1892
}
