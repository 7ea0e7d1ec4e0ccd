/*
 * A volume dialog variant whose panel shows one active stream row and can expand to reveal the
 * other rows, a ringer strip and an extra button. resetState animates between the two states by
 * reading expanded: expanding fades the inactive rows in with staggered delays and grows the
 * ringer strip to 42 dp, and collapsing reverses both. activeRow records which row's slider
 * container stays at full alpha and scale, and reorderRows moves it to currentRow. When the dialog
 * hides while expanded, the hide animator's end action puts every row and button back into the
 * collapsed pose without animation. The colour overrides tint slider backgrounds, icons and thumb
 * shadows from the accent and background colours.
 */
package app.volume.slider

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import app.crypto.adjustLightness
import app.crypto.isDarkColor
import app.crypto.lastElement
import app.crypto.reversedRange
import app.gradient.BaseVolumeDialog
import app.gradient.BaseVolumeDialog.StreamRow
import app.gradient.Interpolators
import app.gradient.RowConfig
import androidx.core.view.get
import app.util.DimenUtils
import com.welvelia.volumo.R

class ExpandingSlider(context: Context, rowConfig: RowConfig) :
    BaseVolumeDialog(context, rowConfig) {
    /**
     * Null until reorderRows first runs, then always currentRow. resetState leaves this row out of
     * the staggered fades, and reorderRows returns the previous one to the collapsed pose.
     */
    var activeRow: StreamRow? = null

    override fun getLayoutResId(): Int {
        return R.layout.b2649
    }

    override fun getRowLayoutResId(): Int {
        return R.layout.a2663
    }

    override fun getRingerResId(): Int {
        return R.drawable.c1893
    }

    override fun getSystemIcons(): IntArray {
        return intArrayOf(R.drawable.o1843, R.drawable.x1846)
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.s1859, R.drawable.s1863)
    }

    override fun getRingIcons(): IntArray {
        return intArrayOf(R.drawable.o1882, R.drawable.i1886)
    }

    /**
     * Each icon getter returns a pair of drawable ids, and this one repeats the same drawable in
     * both slots.
     */
    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.p1902, R.drawable.p1902)
    }

    override fun getNotificationIcons(): IntArray {
        return intArrayOf(R.drawable.y1897, R.drawable.t1898)
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(R.drawable.j1857, R.drawable.j1858)
    }

    override fun getAlarmIcons(): IntArray {
        return intArrayOf(R.drawable.s1869, R.drawable.o1872)
    }

    /**
     * Expanded panels hide with the show curve and collapsed ones with the hide curve,
     * both over 250 ms.
     */
    override fun createHideAnimator(): ViewPropertyAnimator {
        return panel.animate().setDuration(250).setInterpolator(
            if (expanded) Interpolators.SHOW else Interpolators.HIDE
        )
            .withEndAction {
                // The 50 ms post runs removeWindow and the collapse after the fade's end action
                // has returned, so the reset happens once the panel is no longer shown.
                handler.postDelayed({
                    removeWindow()
                    // Collapse the expanded rows once the panel is gone
                    if (expanded) {
                        expanded = false
                        // Read once so every iteration compares against the same row. Every other
                        // row gets its icon and slider container snapped to alpha 0 and scaleY
                        // 0.8, the same pose the collapsing animation in resetState ends on.
                        val active: StreamRow = currentRow
                        for (row in rows) {
                            if (row != active) {
                                row.iconButton.alpha = 0f
                                (row.rowView as ViewGroup)[0].alpha = 0f
                                (row.rowView as ViewGroup)[0].scaleY = 0.8f
                            }
                        }
                        updateRowVisibility(currentRow)
                        // On API 23 and lower the strip's parent height is set explicitly back to
                        // 56 dp, the base that resetState's update listener adds the strip height
                        // to.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                            (ringerButton.parent as View).layoutParams.height =
                                DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f).toInt()
                        }
                        // Height 0 plus requestLayout hides the ringer strip at once, which is the
                        // final value of the collapsing height animator.
                        ringerButton.layoutParams.height = 0
                        ringerButton.alpha = 0f
                        ringerButton.requestLayout()
                        extraButton.alpha = 0f
                        extraButton.visibility = View.GONE
                    }
                }, 50)
            }
    }

    override fun onWindowShown() {
        // fadeAnimator gets the animator before start, so whatever it adds runs together with the
        // 300 ms slide back to translationX 0.
        val anim = panel.animate().translationX(0f).setDuration(300)
            .setInterpolator(Interpolators.SHOW)
        fadeAnimator(anim, false)
        anim.start()
    }

    override fun copyRowStyle() {
        super.copyRowStyle()
        // Styles only the last row in rows: collapsed pose, the slider background tint copied from
        // sliderBackground, and an accent-coloured thumb shadow. thumbPaint!! throws if that
        // slider has no thumb paint.
        val lastRow = rows.lastElement()
        (lastRow.rowView as ViewGroup)[0].alpha = 0f
        (lastRow.rowView as ViewGroup)[0].scaleY = 0.8f
        (lastRow.rowView as ViewGroup).getChildAt(0).backgroundTintList = sliderBackground.backgroundTintList
        lastRow.slider.thumbPaint!!
            .setShadowLayer(8f, 0f, 0f, accentTint.defaultColor)
    }

    override fun onRowsUpdated() {
        // Puts the mode icon back to the first ring icon with accent tint and turns the more
        // button to 90°, the same rotation applyGravity uses for right gravity.
        modeIcon.setImageResource(getRingIcons()[0])
        modeIcon.imageTintList = accentTint
        moreButton.rotation = 90f
        val size = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 8.5f,
            Resources.getSystem().displayMetrics
        )
        // The same 8.5 dp thumb size as setupLayout gives the other rows.
        rows[0].slider.setThumbSize(size)
    }

    override fun setupLayout() {
        // With a single row nothing changes. With more, every row starts in the collapsed pose
        // with an 8.5 dp thumb, including the current one; reorderRows is what sets the active row
        // back to alpha 1 and scaleY 1.
        if (rows.size > 1) {
            val size = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.5f)
            for (row in rows) {
                (row.rowView as ViewGroup)[0].alpha = 0f
                (row.rowView as ViewGroup)[0].scaleY = 0.8f
                row.slider.setThumbSize(size)
            }
        }
    }

    override fun reorderRows() {
        super.reorderRows()
        // The old active row is hidden before currentRow takes over, so switching rows swaps which
        // slider container is shown.
        if (activeRow != null) {
            (activeRow!!.rowView as ViewGroup)[0].alpha = 0f
            (activeRow!!.rowView as ViewGroup)[0].scaleY = 0.8f
        }
        activeRow = currentRow
        (activeRow!!.rowView as ViewGroup)[0].alpha = 1f
        (activeRow!!.rowView as ViewGroup)[0].scaleY = 1f
    }

    override fun setAccentColor(accentColor: Int) {
        super.setAccentColor(accentColor)
        modeIcon.imageTintList = accentTint
        extraButton.imageTintList = accentTint
        // Passes the accent and 0 for the two middle colours, while applyBackgroundTint passes 0
        // for the accent and real values for those two.
        applyColors(accentColor, 0, 0, accentTint)
        for (row in rows) {
            // The ?: return ends the whole method at the first row whose thumbPaint is null, so
            // rows after it keep their previous shadow colour.
            row.slider.thumbPaint
                ?.setShadowLayer(8f, 0f, 0f, accentColor) ?: return
        }
    }

    override fun applyBackgroundTint(background: Int) {
        super.applyBackgroundTint(background)
        // adjustLightness is given +10 for a dark background and -10 for a light one. The result
        // tints the first and third children of the ringer strip's parent.
        val sliderBg = if (isDarkColor(background)) adjustLightness(background, 10)
        else adjustLightness(background, -10)
        (ringerButton.parent as ViewGroup).getChildAt(0)
            .backgroundTintList = ColorStateList.valueOf(sliderBg)
        (ringerButton.parent as ViewGroup).getChildAt(2)
            .backgroundTintList = ColorStateList.valueOf(sliderBg)
        (ringerButton.parent as View).backgroundTintList = sliderBackground.backgroundTintList
        extraButton.imageTintList = accentTint
        (ringerButton as ImageView).imageTintList = iconTint
        moreButton.imageTintList = iconTint
        val isDark = isDarkColor(background)
        // The middle colours also flip with darkness: ±50, then +25 for dark backgrounds; for
        // light ones the third is the accent colour on API 26 and lower and white above it.
        applyColors(
            0,
            if (isDark) adjustLightness(background, 50)
            else adjustLightness(background, -50),
            if (isDark) adjustLightness(background, 25)
            else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) accentTint.defaultColor
            else Color.WHITE, null
        )

        // Every row's slider container takes sliderBackground's tint, and its thumb gets an 8 px
        // accent-coloured shadow. thumbPaint!! throws here where setAccentColor would stop.
        for (row in rows) {
            (row.rowView as ViewGroup).getChildAt(0)
                .backgroundTintList = sliderBackground.backgroundTintList
            row.slider.thumbPaint!!
                .setShadowLayer(8f, 0f, 0f, accentTint.defaultColor)
        }
    }

    override fun alignCaptionsMargin(captionParams: ViewGroup.MarginLayoutParams) {
        // The caption top margin is always set to -8 dp converted to pixels, whatever it held
        // before.
        captionParams.topMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -8f).toInt()
    }

    override fun applyGravity(newGravity: Int) {
        super.applyGravity(newGravity)
        val moreParent = moreButton.parent as ViewGroup
        // Only LEFT and RIGHT horizontal gravity change anything; any other value leaves the
        // rotation and layout directions as they were. Left gives -90° and LTR, right gives 90°
        // and RTL.
        if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) {
            moreButton.rotation = -90f
            moreParent.layoutDirection = View.LAYOUT_DIRECTION_LTR
            (panelContainer.parent as View).layoutDirection = View.LAYOUT_DIRECTION_LTR
        } else if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT) {
            moreButton.rotation = 90f
            moreParent.layoutDirection = View.LAYOUT_DIRECTION_RTL
            (panelContainer.parent as View).layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
    }

    override fun resetState() {
        val heightAnim: ValueAnimator =
            if (expanded) {
                val anim =
                    ValueAnimator.ofInt(0, DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42f).toInt())
                // Visibility is updated first, so the visibility checks in the loop below see the
                // rows as they will be shown.
                updateRowVisibility(activeRow)
                if (showMediaOutput) {
                    extraButton.visibility =
                        View.VISIBLE
                    extraButton.animate().alpha(1f)
                        .setDuration(150).startDelay = 10
                }
                // displayIndex counts only visible inactive rows, so hidden rows leave no gap in
                // the stagger: the first starts at 0 ms, the next at 40 ms, the third at 80 ms.
                var displayIndex = 0
                for (row in rows) {
                    if (row != activeRow) {
                        if (row.rowView.visibility ==
                            View.VISIBLE
                        ) {
                            val delay = (displayIndex * 40).toLong()
                            row.iconButton.animate().alpha(1f).startDelay = delay
                            (row.rowView as ViewGroup)[0].animate()
                                .alpha(1f)
                                .scaleY(1f).setDuration(150).startDelay = delay
                            displayIndex++
                        }
                    }
                }
                // The 300 ms fade matches the duration of the height animator.
                ringerButton.animate().alpha(1f).setDuration(300)
                anim
            } else {
                val anim =
                    ValueAnimator.ofInt(DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42f).toInt(), 0)
                var displayIndex = 0
                // The rows are visited through reversedRange, and the stagger follows that
                // visiting order: the first visible inactive row visited fades at 0 ms, the next
                // at 40 ms.
                for (i in rows.indices.reversedRange()) {
                    val row = rows[i]
                    if (row != activeRow) {
                        if (row.rowView.visibility ==
                            View.VISIBLE
                        ) {
                            val delay = (displayIndex * 40).toLong()
                            row.iconButton.animate().alpha(0f).startDelay = delay
                            (row.rowView as ViewGroup)[0].animate()
                                .alpha(0f)
                                .scaleY(0.8f).setDuration(200).startDelay = delay
                            displayIndex++
                        }
                    }
                }
                if (showMediaOutput) {
                    // The extra button uses the delay of the last row that faded: after three
                    // visible rows displayIndex is 3, giving (3 - 1) * 40 = 80 ms; with none, the
                    // clamp to 1 gives 0 ms.
                    if (displayIndex < 1) displayIndex = 1
                    val delay = (displayIndex - 1) * 40
                    extraButton.animate().alpha(0f)
                        .setDuration(200).startDelay =
                        delay.toLong()
                }
                (otherRow.rowView as ViewGroup)[0].animate().withEndAction {
                    updateRowVisibility(activeRow)
                    if (showMediaOutput) {
                        extraButton.visibility =
                            View.GONE
                    }
                }
                ringerButton.animate().alpha(0f).setDuration(200)
                anim
            }
        // Grows or shrinks the ringer strip while the rows fade
        heightAnim.addUpdateListener { animator ->
            ringerButton.layoutParams.height = animator.animatedValue as Int
            // On API 23 and lower the parent grows with the strip: 56 dp plus the current strip
            // height, so 98 dp in pixels when fully expanded.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                (ringerButton.parent as View).layoutParams.height =
                    DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f).toInt() + ringerButton.layoutParams.height
            }
            ringerButton.requestLayout()
        }
        heightAnim.interpolator = Interpolators.SHOW
        heightAnim.duration = 300
        heightAnim.start()
    }
}
