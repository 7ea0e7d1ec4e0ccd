/*
 * Shows a volume panel pinned to the top centre whose slider background grows and shrinks
 * vertically by animating OutlineClipView's locked height. setupLayout starts the height at 0 and
 * hides every row. onWindowShown grows the height to expandedHeight. createHideAnimator shrinks it
 * back to 0 and removes the window 50 ms later. resetState switches between a collapsed height
 * equal to moreButton's width and the full background height through animateHeight, which also
 * fades the rows other than the current one. updateVisibility has to follow every change of
 * expanded, because expanded decides whether the ringer, panel container, media output and
 * captions buttons are shown.
 */
package app.volume.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import app.anim.ContextDimensionProvider
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import app.util.DimenUtils
import com.welvelia.volume.volumedialog.ExpandableIndicator
import com.welvelia.volumo.R
import kotlin.math.ceil

class ExpandableVolumeRow(context: Context, dialogConfig: RowConfig) :
    BaseVolumeDialog(context, dialogConfig) {

    /**
     * onWindowShown shifts the panel down by this many pixels unless isCompact is set.
     * setExpandedSize refreshes it only when it is already positive, so a value of 0 keeps the
     * panel at the top for good.
     */
    @JvmField var statusBarHeight: Int = 0

    var captionsAvailable: Boolean = false
    /**
     * Copied from the expanded argument of setExpandedSize, but only while statusBarHeight is
     * positive. When true, the status bar offset is dropped.
     */
    var isCompact: Boolean = false
    /**
     * Read once from the dimension resource on first access. NONE mode means this lazy takes no
     * lock.
     */
    val expandedHeightDelegate = lazy(LazyThreadSafetyMode.NONE, ContextDimensionProvider(this.context, R.dimen.z1644))
    val expandedHeight: Float
        get() = expandedHeightDelegate.value

    override fun getSystemIcons(): IntArray =
        intArrayOf(R.drawable.l1841, R.drawable.o1845)

    override fun getBluetoothIcons(): IntArray =
        intArrayOf(R.drawable.j1857, R.drawable.j1858)

    override fun getDefaultIcons(): IntArray =
        intArrayOf(R.drawable.j1856, R.drawable.q1862)

    override fun getNotificationIcons(): IntArray =
        intArrayOf(R.drawable.y1897, R.drawable.t1898)

    override fun getVoiceCallIcons(): IntArray =
        intArrayOf(R.drawable.p1902, R.drawable.p1902)

    override fun getRingIcons(): IntArray =
        intArrayOf(R.drawable.u1881, R.drawable.a1885)

    override fun getAlarmIcons(): IntArray =
        intArrayOf(R.drawable.a1870, R.drawable.o1872)


    override fun setAccentColor(accentColor: Int) {
        super.setAccentColor(accentColor)
        // The accent colour fills the first three colour slots and accentTint the fourth.
        applyColors(accentColor, accentColor, accentColor, accentTint)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        // update mode and silence icons here
        modeIcon.imageTintList = iconTint
        (ringerButton as ImageView).imageTintList = iconTint
        moreButton.imageTintList = iconTint
    }

    /**
     * Hiding runs on its own ValueAnimator, so this returns null and the caller gets no property
     * animator to run.
     */
    override fun createHideAnimator(): ViewPropertyAnimator? {
        val hideAnimation =
            ValueAnimator.ofInt(expandedHeight.toInt(), 0).apply {
                addUpdateListener {
                    (sliderBackground as OutlineClipView).setLockedHeight(it.animatedValue as Int)
                    sliderBackground.invalidate()
                }
                duration = 300
                // Collapsing out of the expanded state uses the SHOW curve, and an ordinary hide
                // uses HIDE.
                interpolator = if (expanded) Interpolators.SHOW else Interpolators.HIDE
                addListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {}
                        override fun onAnimationEnd(animator: Animator) {
                            // The window is removed 50 ms after the height reaches 0. Only after
                            // that is expanded cleared and the height locked at 0, so the next
                            // show starts collapsed.
                            handler.postDelayed(
                                {
                                    closeWindow()
                                    if (expanded) {
                                        expanded = false
                                        updateVisibility()
                                        (sliderBackground as OutlineClipView).setLockedHeight(0)
                                    }
                                },
                                50
                            )
                        }

                        override fun onAnimationCancel(animator: Animator) {}
                        override fun onAnimationStart(animator: Animator) {}
                    }
                )
            }
        // The indicator flips to collapsed at the start of the hide, while expanded stays true
        // until the delayed close runs.
        if (expanded) {
            (moreButton as ExpandableIndicator).setExpanded(false)
        }
        hideAnimation.start()
        return null
    }

    /**
     * Ignored here, because vertical placement comes from translationY in onWindowShown.
     */
    override fun setOffset(offset: Int) {
    }

    override fun onWindowShown() {
        // For example, statusBarHeight 72 and not compact gives translationY 72f. Compact, or a
        // height of 0, gives 0f.
        panel.translationY = if (!isCompact && statusBarHeight > 0) statusBarHeight.toFloat() else 0f
        val showAnimation =
            ValueAnimator.ofInt(0, expandedHeight.toInt()).apply {
                addUpdateListener {
                    (sliderBackground as OutlineClipView).setLockedHeight(it.animatedValue as Int)
                    sliderBackground.invalidate()
                }
                duration = 300
                interpolator = Interpolators.SHOW
            }
        showAnimation.start()
    }


    override fun copyRowStyle() {
        super.copyRowStyle()
        // rows.last() throws on an empty list. The newest last row gets the same 6.5 dp thumb as
        // in setupLayout and starts invisible.
        rows.last().apply {
            slider.setThumbSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, Resources.getSystem().displayMetrics))
            rowView.alpha = 0f
        }
    }

    /**
     * Locks the background at the full expandedHeight and shows only the first row. rows[0] needs
     * at least one row.
     */
    override fun onRowsUpdated() {
        (sliderBackground as OutlineClipView).setLockedHeight(expandedHeight.toInt())
        rows[0].rowView.alpha = 1f
    }

    override fun setupLayout() {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen bounds, so the status bar
        // offset is not clipped.
        windowParams?.let { it.flags = it.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS }
        (sliderBackground as OutlineClipView).setLockedHeight(0)
        (sliderBackground as OutlineClipView).setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, Resources.getSystem().displayMetrics))
        // 6.5 dp is converted with the system display metrics, for example 19.5 px at density 3.0.
        val thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, Resources.getSystem().displayMetrics)

        rows.forEach {
            it.slider.setHorizontal(true)
            it.slider.setThumbSize(thumbSize)
            it.rowView.alpha = 0f
        }
        // The cutout layout listener is attached only when there is more than one row and the API
        // level is 28 or higher. The nested if belongs to the row count check.
        if(rows.size>1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            panel.viewTreeObserver.addOnGlobalLayoutListener(CutoutTranslationLayoutListener(this))
        }
    }

    override fun setSliderHeight(height: Int) {}

    override fun applyGravity(gravity: Int) {
        // The requested gravity is ignored, and the panel is always placed top and centre.
        super.applyGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
    }

    override fun getContainer(): ViewGroup =
        streamContainer
    override fun getLayoutResId(): Int =
        R.layout.w2655
    override fun getRowLayoutResId(): Int =
        R.layout.h2670
    override fun getRingerResId(): Int =
        R.drawable.h1892

    override fun reorderRows() {
        super.reorderRows()
        currentRow.rowView.alpha = 1f
    }

    companion object {
        private fun ExpandableVolumeRow.closeWindow() {
            removeWindow()
        }
    }

    /**
     * Animates the locked height from start to target over 300 ms. Each frame, every row except
     * the one that was current at call time gets alpha AccelerateInterpolator(8) of value/target,
     * which is (value/target)^16. So those rows stay almost invisible until the height is close to
     * target.
     */
    fun animateHeight(start: Int, target: Int, listener: AnimatorListenerAdapter?) {
        val current = currentRow
        val accel = AccelerateInterpolator(8.0f)
        val animator = ValueAnimator.ofInt(start, target)
        animator.addUpdateListener { animation: ValueAnimator ->
            val value = animation.animatedValue as Int
            (sliderBackground as OutlineClipView).setLockedHeight(value)
            sliderBackground.invalidate()
            // Worked values: a ratio of 0.5 gives about 0.000015, 0.95 gives about 0.44, and 1.0
            // gives 1.
            val alpha = accel.getInterpolation(value / target.toFloat())
            for (row in rows) {
                if (row != current) {
                    row.rowView.alpha = alpha
                }
            }
        }
        animator.interpolator = Interpolators.SHOW
        animator.duration = 300
        if (listener != null) {
            animator.addListener(listener)
        }
        animator.start()
    }

    override fun applySlideOffset(animator: ViewPropertyAnimator?) {}

    fun updateVisibility() {
        updateRowVisibility(currentRow)
        ringerButton.visibility = if (expanded) View.VISIBLE else View.GONE
        panelContainer.visibility = if (expanded) View.VISIBLE else View.GONE
        // Media output needs both showMediaOutput and expanded; captions need both
        // captionsAvailable and expanded.
        extraButton.visibility = if (showMediaOutput && expanded) View.VISIBLE else View.GONE
        captionsButton.visibility = if (captionsAvailable && expanded) View.VISIBLE else View.GONE
    }

    /**
     * Expanded limits the panel width to 420 dp, and collapsed makes it match the parent.
     */
    override fun setExpandedSize(expanded: Boolean) {
        if (expanded) {
            // reduce width
            val width = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 420).toInt()
            panel.layoutParams.width = width
        } else {
            // match parent
            panel.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Runs only when statusBarHeight is already positive. It then uses the system
        // status_bar_height dimension, or falls back to ceil(24 dp) on M and later (25 dp before
        // M). For example, 24 × 2.75 density gives 66 px.
        if (statusBarHeight > 0) {
            isCompact = expanded
            val resources = context.resources
            val resourceId = resources.getIdentifier("android:dimen/status_bar_height", null, null)
            val notifBarHeight = if (resourceId > 0) {
                resources.getDimensionPixelOffset(resourceId)
            } else {
                ceil((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25) * resources.displayMetrics.density).toInt()
            }
            statusBarHeight = notifBarHeight
        }
    }

    /**
     * The end padding is 12 dp when there is one stream and 48 dp otherwise.
     */
    override fun setStreams(streams: IntArray) {
        super.setStreams(streams)
        streamContainer.setPaddingRelative(
            0,
            0,
            DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (streamIds.size == 1) 12 else 48).toInt(),
            0
        )
    }

    override fun setCaptionsVisible(visible: Boolean) {
        super.setCaptionsVisible(visible)
        // captionsAvailable mirrors captions visibility and gates captionsButton in updateVisibility.
        captionsAvailable = visible
    }

    /**
     * When expanding, updateVisibility runs first so the controls exist, and post waits for layout
     * so sliderBackground.height is measured before growing from moreButton.width. When
     * collapsing, the shrink runs first and updateVisibility is called only at the end, so the
     * controls stay visible while the panel shrinks.
     */
    override fun resetState() {
        (moreButton as ExpandableIndicator).setExpanded(expanded)
        if (expanded) {
            updateVisibility()
            sliderBackground.post {
                animateHeight(
                    moreButton.width,
                    sliderBackground.height,
                    null,
                )
            }
        } else {
            animateHeight(
                sliderBackground.height,
                moreButton.width,
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        updateVisibility()
                    }
                }
            )
        }
    }
}
