/*
 * Shows one stream's volume slider large inside the slider background and lists the other streams
 * in a side menu that opens and closes by animating its width. It builds on BaseVolumeDialog by
 * overriding its hooks for layouts, icon sets, colors, gravity and show/hide animations.
 * attachActiveSlider takes the base's currentRow out of streamContainer, rebuilds it with initRow
 * and inserts it into sliderBackground. reorderRows and copyRowStyle move rows back into the list.
 * The reattaching flag and activeSlider decide which row layout getRowLayoutResId returns while a
 * row is rebuilt. foregroundTint is set in applyBackgroundTint and must be set before any icon
 * tint is read from it.
 */
package app.volume.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.media.AudioManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.crypto.adjustLightness
import app.crypto.isDarkColor
import app.crypto.lastElement
import app.gradient.BaseVolumeDialog
import app.gradient.BaseVolumeDialog.StreamRow
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import com.welvelia.volumo.R
import androidx.core.view.get
import app.util.DimenUtils

class ExpandableSliderGroup(context: Context, config: RowConfig) : BaseVolumeDialog(context, config) {
    /**
     * Target width in pixels (220 dp converted) that resetState animates the expanded menu to.
     */
    private val maxWidth = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220).toInt()
    private lateinit var expandedMenu: View
    /**
     * Row currently shown in sliderBackground; null until attachActiveSlider runs, and compared
     * against rows so its title is not restyled as a list entry.
     */
    private var activeSlider: StreamRow? = null
    /**
     * Set only by applyBackgroundTint; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var foregroundTint: ColorStateList
    /**
     * Height given to the active slider's parent view; first taken from rows[0] in onRowsUpdated,
     * then replaced by setSliderHeight.
     */
    private var expandedHeight = 0
    /**
     * True only while copyRowStyle re-inits the last row, which makes getRowLayoutResId return the
     * list layout even if that row is the current one.
     */
    private var reattaching = false

    override fun getLayoutResId() = R.layout.t2652

    override fun getContainer(): ViewGroup = streamContainer

    override fun getDefaultIcons(): IntArray =
        intArrayOf(R.drawable.y1867, R.drawable.b1865)

    override fun getRingIcons(): IntArray =
        intArrayOf(R.drawable.g1890, R.drawable.k1888)

    override fun getAlarmIcons(): IntArray =
        intArrayOf(R.drawable.q1875, R.drawable.l1874)

    override fun getNotificationIcons(): IntArray =
        intArrayOf(R.drawable.l1900, R.drawable.c1899)

    override fun getSystemIcons(): IntArray =
        intArrayOf(R.drawable.l1841, R.drawable.o1845)

    override fun getBluetoothIcons(): IntArray =
        intArrayOf(R.drawable.j1857, R.drawable.j1858)

    /**
     * Both entries are the same drawable, so the voice call icon does not change between its two
     * states.
     */
    override fun getVoiceCallIcons(): IntArray =
        intArrayOf(R.drawable.p1902, R.drawable.p1902)

    override fun getRingerResId(): Int = R.drawable.e1895

    override fun getDefaultOffset() = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14).toInt()

    /**
     * Hides the panel over 250 ms, then waits 50 ms before removing the window; if the menu was
     * open, it is collapsed at once without animation (GONE, width 0, alpha 0), so the next show
     * starts closed.
     */
    override fun createHideAnimator(): ViewPropertyAnimator {
        return panel.animate()
            .setDuration(250)
            .setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
            .withEndAction { handler.postDelayed(object : Runnable {
                override fun run() {
                    removeWindow()
                    if (expanded) {
                        expanded = false
                        expandedMenu.visibility = View.GONE
                        expandedMenu.layoutParams.width = 0
                        expandedMenu.alpha = 0f
                        updateRowVisibility(activeSlider)
                    }
                }
            }, 50) }
    }

    /**
     * Slides the panel back to translationX 0 over 300 ms, after fadeAnimator has added its fade
     * to the same animator.
     */
    override fun onWindowShown() {
        val animator = panel.animate()
            .translationX(0f).setDuration(300)
            .setInterpolator(Interpolators.SHOW)
        fadeAnimator(animator, false)
        animator.start()
    }

    /**
     * After the base copy, the last row is taken out of sliderBackground and re-inited with
     * reattaching set so the list layout is used. It is then appended to streamContainer and
     * styled as a list entry: track in accent at alpha 68 of 255, progress in full accent,
     * gradient copied from otherRow.
     */
    override fun copyRowStyle() {
        super.copyRowStyle()
        val last = rows.lastElement()
        reattaching = true
        (sliderBackground as ViewGroup).removeView(last.rowView)
        initRow(last, last.streamId, last.activeIcon, last.inactiveIcon)
        reattaching = false
        streamContainer.addView(last.rowView)
        last.slider.isHorizontal = true
        last.slider.isExpandable = true
        last.slider.backgroundPaint.color = ColorUtils.setAlphaComponent(accentTint.defaultColor, 68)
        last.slider.progressPaint.color = accentTint.defaultColor
        last.slider.gradientColors = otherRow.slider.gradientColors
        // A muted (progress 0) icon gets the foreground tint, any other value the accent; the tint
        // is assigned only when it differs.
        val tint = if (last.slider.progress == 0) foregroundTint else accentTint
        if (tint != last.iconButton.imageTintList) {
            last.iconButton.imageTintList = tint
        }
        bindRow(last)
        // A null streamState makes !! throw, and the catch swallows that along with a missing
        // title view, leaving the title as it was. nameRes of -1 selects remoteLabel instead of a
        // string resource.
        try {
            val streamState = last.streamState!!
            if (streamState.nameRes == -1) {
                last.rowView.findViewById<TextView>(R.id.slider_title).text = streamState.remoteLabel
            } else {
                last.rowView.findViewById<TextView>(R.id.slider_title).setTextColor(iconTint.defaultColor)
                last.rowView.findViewById<TextView>(R.id.slider_title).setText(streamState.nameRes)
            }
        } catch (ignored: Throwable) {}
    }

    override fun onRowsUpdated() {
        // Reads rows[0] before attaching, so an empty rows list throws here.
        expandedHeight = (rows[0].slider.parent as View).layoutParams.height
        attachActiveSlider()
    }

    override fun initRow(row: StreamRow?, stream: Int, iconRes: Int, iconResMuted: Int) {
        super.initRow(row, stream, iconRes, iconResMuted)
        // The ring stream row's icon forwards its clicks to modeIcon.
        if (stream == AudioManager.STREAM_RING) {
            // Requires a non-null row for the ring stream.
            row!!.iconButton.setOnClickListener { modeIcon.callOnClick() }
        }
    }

    override fun setupLayout() {
        (sliderBackground as OutlineClipView).setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, Resources.getSystem().displayMetrics))
        expandedMenu = panel.findViewById(R.id.j2146)
        (expandedMenu as OutlineClipView).setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, Resources.getSystem().displayMetrics))
        // Sliders become horizontal and expandable only when there is more than one row.
        if (rows.size > 1) {
            rows.forEach {
                it.slider.isHorizontal = true
                it.slider.isExpandable = true
            }
        }
    }

    override fun reorderRows() {
        // While the menu is open this does nothing, so rows do not move under it.
        if (expanded) return
        val last = activeSlider
        if (last != null) {
            (sliderBackground as ViewGroup).removeView(last.rowView)
            initRow(last, last.streamId, last.activeIcon, last.inactiveIcon)
            last.slider.isHorizontal = true
            last.slider.isExpandable = true
            last.slider.backgroundPaint.color = ColorUtils.setAlphaComponent(accentTint.defaultColor, 68)
            last.slider.progressPaint.color = accentTint.defaultColor
            val tint = if (last.slider.progress == 0) foregroundTint else accentTint
            if (tint != last.iconButton.imageTintList) {
                last.iconButton.imageTintList = tint
            }
            bindRow(last)
            try {
                if (last.streamState!!.nameRes == -1) {
                    last.rowView.findViewById<TextView>(R.id.slider_title).text = last.streamState!!.remoteLabel
                } else {
                    last.rowView.findViewById<TextView>(R.id.slider_title).setTextColor(iconTint.defaultColor)
                    last.rowView.findViewById<TextView>(R.id.slider_title).setText(last.streamState!!.nameRes)
                }
            } catch (ignored: Throwable) {}
            // The previous active row returns to the list at its rows index minus one, floored at
            // 0: index 3 goes to child position 2, while index 0 or a missing row (-1) goes to 0.
            this.streamContainer.addView(last.rowView, Math.max(rows.indexOf(last) - 1, 0))
        }
        // The current row then becomes the new active slider.
        attachActiveSlider()
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        // The dimmed accent keeps alpha 68 of 255, the same track color used for the sliders.
        val dim = ColorUtils.setAlphaComponent(accentTint.defaultColor, 68)
        applyColors(accentTint.defaultColor, dim, 0, null)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        (moreButton.parent as View).backgroundTintList = streamContainer.backgroundTintList
        activeSlider?.rowView?.setBackgroundColor(color)
        (expandedMenu as ViewGroup)[0].setBackgroundColor(color)
        (expandedMenu as ViewGroup)[1].setBackgroundColor(color)
        // adjustLightness gets +42 for dark backgrounds and -52 for light ones, so the icons
        // contrast with the panel.
        foregroundTint = if (isDarkColor(color)) {
            ColorStateList.valueOf(adjustLightness(color, 42))
        } else {
            ColorStateList.valueOf(adjustLightness(color, -52))
        }
        (ringerButton as ImageView).imageTintList = foregroundTint
        extraButton.imageTintList = foregroundTint
        moreButton.imageTintList = foregroundTint
        captionsButton.imageTintList = foregroundTint
        panel.findViewById<TextView>(R.id.i2274).setTextColor(iconTint.defaultColor)
        // Only list rows get iconTint titles; the active slider's title is left as is.
        rows.forEach {
            if (it != activeSlider) {
                it.rowView.findViewById<TextView>(R.id.slider_title).setTextColor(iconTint.defaultColor)
            }
        }
    }

    override fun applyGravity(gravity: Int) {
        super.applyGravity(gravity)
        // Masking with HORIZONTAL_GRAVITY_MASK also matches Gravity.START, whose low bits equal
        // LEFT. When it matches, the outer row is laid out right-to-left and the ringer's
        // FrameLayout is kept left-to-right.
        if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) {
            (sliderBackground.parent as LinearLayout).layoutDirection = View.LAYOUT_DIRECTION_RTL
            (ringerButton.parent as FrameLayout).layoutDirection = View.LAYOUT_DIRECTION_LTR
        } else {
            (sliderBackground.parent as LinearLayout).layoutDirection = View.LAYOUT_DIRECTION_LTR
            streamContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    override fun resetState() {
        updateRowVisibility(activeSlider)
        // Opening animates width 0 → maxWidth; closing goes maxWidth → 0.
        val start = if (expanded) 0 else maxWidth
        val end = if (expanded) maxWidth else 0
        val animator = ValueAnimator.ofInt(start, end)
        animator.addUpdateListener {
            expandedMenu.layoutParams.width = it.animatedValue as Int
            expandedMenu.requestLayout()
        }
        animator.interpolator = Interpolators.SHOW
        animator.duration = 300
        // When opening, the menu becomes visible and widens first, then fades to
        // sliderBackground's alpha over 200 ms.
        if (expanded) {
            expandedMenu.visibility = View.VISIBLE
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    expandedMenu.animate()
                        .alpha(sliderBackground.alpha)
                        .setDuration(200)
                }
            })
            animator.start()
        } else {
            // When closing, the order is reversed: fade to 0 over 200 ms, then AnimatorRunner
            // starts the width shrink, and the menu becomes GONE only after it ends.
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    expandedMenu.visibility = View.GONE
                }
            })
            expandedMenu.animate().alpha(0F)
                .withEndAction(AnimatorRunner(animator))
                .setDuration(200)
        }
        // The extra button is shown only when showMediaOutput is set.
        extraButton.visibility = if (showMediaOutput) View.VISIBLE else View.GONE
    }

    override fun setSliderHeight(height: Int) {
        // The height is stored even with no active slider, so attachActiveSlider applies it later.
        expandedHeight = height
        val active = activeSlider ?: return
        (active.slider.parent as View).layoutParams.height = height
        active.slider.requestLayout()
    }

    override fun setPanelAlpha(alpha: Int) {
        super.setPanelAlpha(alpha)
        // The menu stays transparent after any panel alpha change; resetState fades it back in.
        expandedMenu.alpha = 0f
    }

    override fun bindRow(row: StreamRow?) {
        if (row == null) return
        super.bindRow(row)
        var streamState = row.streamState
        // Titles are set only for rows with a stream state other than the active slider.
        if (streamState != null && row != activeSlider) {
            try {
                if (streamState.nameRes == -1) {
                    row.rowView.findViewById<TextView>(R.id.slider_title).text = streamState.remoteLabel
                } else {
                    row.rowView.findViewById<TextView>(R.id.slider_title).setText(streamState.nameRes)
                }
            } catch (ignored: Throwable) {}
        }

    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row, enable, progress)
        // For progress 0 the icon takes the foreground tint, otherwise the accent; row must be
        // non-null or !! throws.
        val tint = if (progress * 100 == 0) foregroundTint else accentTint
        if (tint != row!!.iconButton.imageTintList) {
            row.iconButton.imageTintList = tint
        }
    }

    override fun getRowLayoutResId(): Int {
        // y2669 is used only when not reattaching and a non-null activeSlider is the row now being
        // built; every other row gets w2666.
        return if (!reattaching && activeSlider != null && activeSlider == currentRow) {
            R.layout.y2669
        } else {
            R.layout.w2666
        }
    }

    override fun hasCaptionsOverlay(): Boolean {
        return false
    }

    // Moves the current row from the stream list into the slider background as the expanded slider.
    fun attachActiveSlider() {
        // currentRow must be non-null here, or the !! on the next line throws.
        activeSlider = currentRow
        streamContainer.removeView(activeSlider!!.rowView)
        // The gradient is saved before initRow and restored after it.
        val gradientColors = activeSlider!!.slider.gradientColors
        initRow(activeSlider, activeSlider!!.streamId, activeSlider!!.activeIcon, activeSlider!!.inactiveIcon)
        // With no window parameters yet, progress is set to half of max, e.g. max 100 gives 50.
        if (windowParams == null) {
            activeSlider!!.slider.progress = activeSlider!!.slider.max / 2
        }
        activeSlider!!.slider.isExpandable = true
        (activeSlider!!.slider.parent as View).layoutParams.height = expandedHeight
        activeSlider!!.slider.requestLayout()
        activeSlider!!.rowView.setBackgroundColor(streamContainer.backgroundTintList.defaultColor)
        activeSlider!!.slider.backgroundPaint.color = ColorUtils.setAlphaComponent(accentTint.defaultColor, 68)
        activeSlider!!.slider.progressPaint.color = accentTint.defaultColor
        activeSlider!!.slider.gradientColors = gradientColors
        val tint = if (activeSlider!!.slider.progress == 0) foregroundTint else accentTint
        if (tint != activeSlider!!.iconButton.imageTintList) {
            activeSlider!!.iconButton.imageTintList = tint
        }
        (sliderBackground as ViewGroup).addView(activeSlider!!.rowView, 0)
    }

    /**
     * Wraps a ValueAnimator as a Runnable so it can serve as a ViewPropertyAnimator end action,
     * starting the width shrink once the fade ends.
     */
    private class AnimatorRunner internal constructor(private val animator: ValueAnimator) : Runnable {

        override fun run() {
            animator.start()
        }
    }
}
