/*
 * A volume panel built on BaseVolumeDialog that shows one horizontal slider inside a rounded
 * background. When the panel expands, an animation makes the background taller, slides the main
 * row down and fades in the other stream rows and the volume text; collapsing plays the same
 * animation in reverse. setupLayout sets up the sliders of every row and measures the status bar,
 * and onWindowShown then drops the panel just below the status bar. reorderRows makes the current
 * row mainSlider, which resetState, createHideAnimator and setExpandedSize-related margins read
 * with !!, so it must have run first. applyBackgroundTint computes mForegroundTint, which
 * setRowValue later reads for rows at zero.
 */
package app.volume.slider

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Build
import android.util.MathUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import app.crypto.adjustLightness
import app.crypto.isDarkColor
import app.crypto.lastElement
import app.crypto.setBottomMargin
import app.crypto.setEndMargin
import app.crypto.setTopMargin
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import app.util.DimenUtils
import com.welvelia.volume.volumedialog.ExpandableIndicator
import com.welvelia.volumo.R
import kotlin.math.ceil

class VolumeExpandPanel(context: Context, rowConfig: RowConfig) :
    BaseVolumeDialog(context, rowConfig) {

    /**
     * The row shown as the primary slider. reorderRows reassigns it from currentRow after clearing
     * the old row's top and end margins.
     */
    var mainSlider: StreamRow? = null
    private lateinit var volumeText: TextView
    /**
     * Set only in applyBackgroundTint. Reading it earlier, for example from setRowValue with
     * progress 0, throws because the property is lateinit.
     */
    private lateinit var mForegroundTint: ColorStateList
    /**
     * In pixels, and used as the panel's translationY in onWindowShown. It stays 0 until
     * setupLayout (with more than one row) or setExpandedSize computes it.
     */
    private var statusBarHeight = 0
    /**
     * End margin for the main row. setStreams computes it and reorderRows applies it.
     */
    private var sliderPadding = 0

    override fun setupLayout() {
        // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds.
        windowParams?.let { it.flags = it.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS }

        volumeText = panel.findViewById(R.id.volume_text)
        // The dimension is truncated to whole pixels. Roundness is half of lockedHeight, so a 48
        // px slider gets 24.
        val heightPixels = context.resources.getDimension(R.dimen.slider_height).toInt()
        (sliderBackground as OutlineClipView).lockedHeight = heightPixels
        (sliderBackground as OutlineClipView).roundness = heightPixels.toFloat() / 2
        // 8.5 dp at density 2.75 gives 23.375 px. copyRowStyle repeats this same conversion for
        // rows added later.
        val thumbSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            8.5f, Resources.getSystem().displayMetrics
        )
        for (it in rows) {
            it.slider.isHorizontal = true
            it.slider.setExpandable(true)
            it.slider.setThumbSize(thumbSize)
            // Rows start invisible. Only the main row is made opaque, by reorderRows or
            // onRowsUpdated; the others are faded in by resetState.
            it.rowView.alpha = 0F
        }
        // Here the height is computed only when there are several rows, while setExpandedSize
        // recomputes it every time.
        if (rows.size > 1) {
            val res = context.resources
            val resourceId = res.getIdentifier("android:dimen/status_bar_height", null, null)
            statusBarHeight = if (resourceId > 0) {
                // get the real statusbar height if available
                res.getDimensionPixelOffset(resourceId)
            } else {
                // otherwise, take a guess depending on the device SDK_INT
                val defaultHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25
                // For example, 24 dp at density 1.33 is 31.92, which ceil turns into 32 px.
                ceil(defaultHeight * res.displayMetrics.density).toInt()
            }
        }
    }

    override fun addOverlayView(view: View) {
        getContainer().addView(view)
        // The !! throws if the parent has no tint list; applyBackgroundTint is what assigns one.
        getContainer().setBackgroundColor((panelContainer.parent as View).backgroundTintList!!.defaultColor)
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        applyColors(color, color, color, accentTint)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        (panelContainer.parent as View).backgroundTintList = streamContainer.backgroundTintList
        // Lightness is pushed 42 away from the background's side: a dark background gets a lighter
        // foreground, and a light background gets a darker one.
        mForegroundTint = (if (isDarkColor(color))
            ColorStateList.valueOf(adjustLightness(color, 42))
        else
            ColorStateList.valueOf(adjustLightness(color, -42)))
        moreButton.imageTintList = mForegroundTint
        (ringerButton as ImageView).imageTintList = mForegroundTint
        modeIcon.imageTintList = mForegroundTint
        extraButton.imageTintList = mForegroundTint
        captionsButton.imageTintList = mForegroundTint
        volumeText.setTextColor(mForegroundTint.defaultColor)
        // Titles use iconTint rather than mForegroundTint, and copyRowStyle repeats this for rows
        // added later.
        rows.forEach { it.rowView.findViewById<TextView>(R.id.slider_title).setTextColor(iconTint.defaultColor) }
    }

    override fun applyGravity(gravity: Int) {
        // always pinned to the top center, whatever gravity is requested
        super.applyGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
    }

    override fun reorderRows() {
        super.reorderRows()
        mainSlider?.let {
            setEndMargin(it.rowView, 0)
            setTopMargin(it.rowView, 0)
        }
        // currentRow!! throws if there is no current row. Every main row gets sliderPadding as its
        // end margin.
        mainSlider = currentRow
        mainSlider!!.rowView.alpha = 1F
        setEndMargin(mainSlider!!.rowView, sliderPadding)
    }

    override fun resetState() {
        (moreButton as ExpandableIndicator).setExpanded(expanded)
        // With factor 8 the curve is x^16, so at fraction 0.5 alpha is about 0.000015. Faded views
        // stay nearly invisible until the end.
        val interpolator = AccelerateInterpolator(8f)
        val animator = ValueAnimator.ofFloat(0F, 1F)
        // When expanding, views are made visible at once so they can fade in. When collapsing,
        // they are hidden only after the animation ends; hiding them earlier would cut off the
        // fade-out.
        if (expanded) {
            updateVisibility()
        } else {
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    updateVisibility()
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
        }
        // Posted so that heights and widths are read after layout. It returns early if panel has
        // become null in the meantime.
        sliderBackground.post {
            if (panel == null) return@post
            // The top margin moves from minus the title height to +40 dp when expanding, and the
            // other way round when collapsing. With a 42 px title at density 3, expanding goes
            // from -42 to 120.
            val startTranslation = if (expanded) {
                -mainSlider!!.rowView.findViewById<TextView>(R.id.slider_title).height
            } else {
                DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40).toInt()
            }.toFloat()
            val middleTranslation = if (expanded) {
                DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40).toInt()
            } else {
                -mainSlider!!.rowView.findViewById<TextView>(R.id.slider_title).height
            }.toFloat()
            val isRtl = panel.isLayoutRtl
            // The side margin goes from 18 dp to 0 when expanding, and from 0 to 18 dp when
            // collapsing. It is the right margin, or the left one in RTL.
            val horizontalStartTranslation = if (expanded) {
                DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18).toInt()
            } else {
                0
            }.toFloat()
            val horizontalEndTranslation = if (expanded) {
                0
            } else {
                DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18).toInt()
            }.toFloat()
            // When expanding, the height runs from moreButton's width to the background height
            // plus 58 dp. At density 3 with both at 144 px, the target is 144 + 174 = 318.
            val startHeight = if (expanded) {
                moreButton.width
            } else {
                sliderBackground.height
            }.toFloat()
            val endHeight = if (expanded) {
                sliderBackground.height
            } else {
                moreButton.width
            }.toFloat()
            // A positive middle translation means expanding, so the background grows by the extra
            // 58 dp above its current height. When collapsing, it ends at moreButton's width.
            val targetHeight = if (middleTranslation > 0) {
                endHeight + DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 58).toInt()
            } else {
                endHeight
            }
            // Each frame writes lockedHeight and both margins. requestLayout is needed because
            // margin changes do not trigger a layout by themselves.
            animator.addUpdateListener { animation ->
                val fraction = animation.animatedValue as Float
                (sliderBackground as OutlineClipView).lockedHeight = MathUtils.lerp(startHeight, targetHeight, fraction).toInt()
                setTopMargin(mainSlider!!.rowView, MathUtils.lerp(startTranslation, middleTranslation, fraction).toInt())
                (mainSlider!!.rowView.layoutParams as ViewGroup.MarginLayoutParams).run {
                    MathUtils.lerp(horizontalStartTranslation, horizontalEndTranslation, fraction).toInt().let {
                        if (!isRtl) {
                            rightMargin = it
                        } else {
                            leftMargin = it
                        }
                    }
                }
                mainSlider!!.rowView.requestLayout()
                // When collapsing, 1 - fraction is used so alpha falls from 1 to 0. Every row
                // except the main one follows the volume text.
                val alpha = interpolator.getInterpolation(
                    if (!expanded) 1 - fraction else fraction
                )
                volumeText.alpha = alpha
                rows.forEach { if (it != mainSlider) it.rowView.alpha = alpha }
            }
            // This easing shapes fraction itself, so the alpha curve above compounds two
            // accelerations.
            animator.interpolator = Interpolators.HIDE
            // The background, margins and alpha all share this 300 ms run.
            animator.duration = 300L
            animator.start()
        }
    }

    override fun bindRow(row: StreamRow?) {
        // A null row is skipped entirely, including the super call.
        if (row == null) return
        super.bindRow(row)
        val streamState = row.streamState ?: return
        // When collapsed, the main row's title is measured with unspecified size. The row is then
        // shifted up by the measured height, so the title sits above the slider.
        if (!expanded && row == mainSlider) {
            row.rowView.findViewById<TextView>(R.id.slider_title).measure(0, 0)
            setTopMargin(row.rowView, -row.rowView.findViewById<TextView>(R.id.slider_title).measuredHeight)
        }
        // runCatching swallows failures when setting the label, such as a missing string resource.
        runCatching {
            row.rowView.findViewById<TextView>(R.id.slider_title).apply {
                // A nameRes of -1 means the remote label is used.
                if (streamState.nameRes == -1) {
                    setText(streamState.remoteLabel)
                } else {
                    setText(streamState.nameRes)
                }
            }
        }
    }

    override fun createHideAnimator(): ViewPropertyAnimator {
        // The interpolator depends on whether the panel was expanded when hiding started.
        val interpolator = if (expanded) {
            Interpolators.HIDE
        } else {
            Interpolators.SHOW
        }
        val animator = panel.animate()
            .setDuration(250)
            .setInterpolator(interpolator)
            .withEndAction {
                // The window is removed 50 ms after the fade. If the panel was expanded, it is
                // then reset to the collapsed layout (state, visibility, text alpha, background
                // height and 18 dp end margin), so the next show starts collapsed.
                hiding = false
                handler.postDelayed({
                    removeWindow()
                    if (expanded) {
                        expanded = false
                        updateVisibility()
                        volumeText.alpha = 0F
                        (sliderBackground as OutlineClipView).lockedHeight = moreButton.width
                        setEndMargin(mainSlider!!.rowView, DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18).toInt())
                    }
                }, 50)
            }
        // The indicator flips back immediately, before the fade runs, not at its end.
        if (expanded) {
            (moreButton as ExpandableIndicator).setExpanded(false)
        }
        return animator
    }

    fun updateVisibility() {
        // Every view's visibility here follows expanded. extraButton additionally needs
        // showMediaOutput.
        updateRowVisibility(currentRow)
        volumeText.visibility = if (expanded) View.VISIBLE else View.GONE
        (ringerButton.parent as View).visibility = if (expanded) View.VISIBLE else View.GONE
        extraButton.visibility = if (showMediaOutput && expanded) View.VISIBLE else View.GONE
    }

    override fun onWindowShown() {
        // The offset is the status bar height plus 8 dp. For example, 84 px + 8 dp at density 3.5
        // gives 112 px.
        val animator = panel.animate()
            .translationY(
                statusBarHeight + TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f, Resources.getSystem().displayMetrics
                )
            )
            .setDuration(300)
            .setInterpolator(Interpolators.HIDE)
        fadeAnimator(animator, false)
        animator.start()
    }

    override fun copyRowStyle() {
        super.copyRowStyle()
        // The copied row is taken to be the last one. It gets the same expandable slider, thumb
        // size, hidden alpha and title color as the rows in setupLayout.
        rows.lastElement().apply {
            slider.setExpandable(true)
            slider.setThumbSize(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8.5f, Resources.getSystem().displayMetrics
                )
            )
            rowView.alpha = 0F
            rowView.findViewById<TextView>(R.id.slider_title).setTextColor(iconTint.defaultColor)
        }
    }

    override fun onRowsUpdated() {
        // rows[0] throws if there are no rows. The first row becomes visible with its title
        // hidden.
        rows[0].run {
            rowView.alpha = 1F
            rowView.findViewById<TextView>(R.id.slider_title).visibility = View.GONE
            setEndMargin(rowView, DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18).toInt())
        }
        volumeText.visibility = View.GONE
        // Clears the bottom margin of the stream container's parent.
        setBottomMargin(streamContainer.parent as View, 0)
    }

    /**
     * Height comes from the slider_height dimension and the expand animation, not from this
     * setter.
     */
    override fun setSliderHeight(height: Int) {
        // ignored
    }


    override fun setOffset(offset: Int) {
        // ignored
    }

    override fun setExpandedSize(expandedSize: Boolean) {
        // The expanded size caps the width at 400 dp and adds a 32 dp bottom margin.
        // Otherwise the panel spans the full width.
        panel.layoutParams.width = if (expandedSize) {
            DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400).toInt()
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        setBottomMargin(panel, if (expandedSize) {
            DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32).toInt()
        } else {
            0
        })

        // Recomputed unconditionally, unlike in setupLayout.
        val res = context.resources
        val resourceId = res.getIdentifier("android:dimen/status_bar_height", null, null)
        statusBarHeight = if (resourceId > 0) {
            // get the real statusbar height if available
            res.getDimensionPixelOffset(resourceId)
        } else {
            // otherwise, take a guess depending on the device SDK_INT
            val defaultHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25
            ceil(defaultHeight * res.displayMetrics.density).toInt()
        }
    }

    override fun setStreams(streams: IntArray) {
        super.setStreams(streams)
        // A single active stream gets a negative start inset of -4 dp; more streams get 18 dp.
        sliderPadding = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (streamIds.size == 1) -4 else 18).toInt()
        // The new padding is applied to the current main row right away; later main rows get it
        // from reorderRows. At density 3 it is -12 px or 54 px.
        mainSlider?.apply { setEndMargin(this.rowView, sliderPadding) }
    }

    override fun getLayoutResId(): Int {
        return R.layout.volume_expand_layout
    }

    override fun getRowLayoutResId(): Int {
        return R.layout.volume_row_layout
    }

    override fun getContainer(): ViewGroup {
        // The container is looked up inside sliderBackground on every call, including the two
        // calls in addOverlayView.
        return sliderBackground.findViewById<ViewGroup>(R.id.container)
    }

    override fun getDefaultOffset(): Int {
        // At density 3 this is 42 px.
        return DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14).toInt()
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.round_more_vert_24, R.drawable.round_more_horiz_24)
    }

    override fun getSystemIcons(): IntArray {
        return intArrayOf(R.drawable.volume_ic_speaker_mode, R.drawable.volume_ic_speaker_mode_dark)
    }

    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.volume_ic_call, R.drawable.volume_ic_call)
    }

    override fun getAlarmIcons(): IntArray {
        return intArrayOf(R.drawable.ic_volume_alarm, R.drawable.ic_volume_alarm_dark)
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(
            R.drawable.ic_notifications_off_24dp,
            R.drawable.ic_notifications_off_24dp_dark
        )
    }

    override fun getNotificationIcons(): IntArray {
        return intArrayOf(R.drawable.ic_volume_notification, R.drawable.ic_volume_notification_dark)
    }

    override fun getRingerResId(): Int {
        return R.drawable.ic_volume_ringer_mode
    }

    override fun getRingIcons(): IntArray {
        return intArrayOf(R.drawable.ic_volume_ringer, R.drawable.ic_volume_ringer_dark)
    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row, enable, progress)
        // The product is 0 only when progress is 0. Such rows get the foreground tint, and all
        // others get accentTint.
        val sliderValue = progress * 100
        val tint = if (sliderValue == 0) mForegroundTint else accentTint
        // row!! throws on a null row, which super.setRowValue has already received. The tint is
        // assigned only when it differs from the current one.
        if (tint != row!!.iconButton.imageTintList) {
            row.iconButton.imageTintList = tint
        }
    }
}
