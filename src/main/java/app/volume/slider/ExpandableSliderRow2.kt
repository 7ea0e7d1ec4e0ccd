/*
 * Runs a volume dialog panel that shows one active slider row and can expand to reveal the other
 * rows, the ringer button and the extra button, sliding them in from a side offset. applyGravity
 * picks slideOffset from the panel's horizontal gravity. Every collapsed element is parked at that
 * offset with zero alpha. resetState animates elements between the parked and shown positions, and
 * createHideAnimator parks them again after the window is removed. reorderRows keeps activeRow in
 * step with currentRow, so the fade loops skip the row in view. Accent changes go through
 * applyAccentColor, which derives a contrasting shade for the percent labels that setRowValue
 * fills.
 */
package app.volume.slider

import app.crypto.adjustLightness
import app.crypto.getAccentColor
import app.crypto.indicesOf
import app.crypto.lastElement
import app.crypto.reversedRange
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.RowConfig
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.get
import com.welvelia.volume.volumedialog.ExpandableIndicator
import com.welvelia.volumo.R
import java.text.NumberFormat

class ExpandableSliderRow2(context: Context,config: RowConfig?) : BaseVolumeDialog(context,config) {
    /**
     * Pixel offset where hidden row children and buttons rest. It is 0 until applyGravity sets it
     * for left or right gravity.
     */
    var slideOffset = 0f
    override fun getRowLayoutResId(): Int =
        R.layout.u2672
    override fun getLayoutResId(): Int =
        R.layout.m2657

    /**
     * Each icon getter returns a pair of drawables. The voice-call pair repeats one drawable in
     * both entries.
     */
    override fun getBluetoothIcons(): IntArray =
        intArrayOf(
            R.drawable.j1857,
            R.drawable.j1858
        )
    override fun getDefaultIcons(): IntArray =
        intArrayOf(
            R.drawable.j1856,
            R.drawable.q1862
        )
    override fun getSystemIcons(): IntArray =
        intArrayOf(
            R.drawable.r1842,
            R.drawable.o1845
        )
    override fun getRingIcons(): IntArray =
        intArrayOf(
            R.drawable.u1881,
            R.drawable.a1885
        )
    override fun getAlarmIcons(): IntArray =
        intArrayOf(
            R.drawable.a1870,
            R.drawable.o1872
        )
    override fun getVoiceCallIcons(): IntArray =
        intArrayOf(
            R.drawable.p1902,
            R.drawable.p1902
        )
    override fun getNotificationIcons(): IntArray =
        intArrayOf(
            R.drawable.y1897,
            R.drawable.t1898
        )
    override fun getRingerResId(): Int =
        R.drawable.h1892

    /**
     * Row whose first child is currently shown at full alpha. reorderRows updates it, and
     * resetState leaves it out of both fade loops.
     */
    var activeRow: StreamRow? = null

    @SuppressLint("SetTextI18n")
    override fun onRowsUpdated() {
        modeIcon.setImageResource(R.drawable.u1881)
        moreButton.rotation = 90f
        // Puts a fixed "50%" on the first row's percent label. setRowValue later overwrites it
        // with the real level.
        rows[0].rowView.findViewById<TextView>(R.id.slider_percent).text = "50%"
    }

    override fun createHideAnimator(): ViewPropertyAnimator {
        val animator = panel.animate().setDuration(250)
            .setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
            .withEndAction {
                // Runs 50 ms after the hide animation ends. Once the window is gone, the expanded
                // state is reset so the next show starts collapsed. Every row except currentRow
                // has its first child parked at zero alpha and slideOffset, matching what
                // resetState produces when it collapses.
                handler.postDelayed({
                    removeWindow()
                    // Collapse the expanded panel once the hide animation has finished
                    if (expanded) {
                        expanded = false
                        val current = currentRow
                        for (row in rows) {
                            if (row != current) {
                                row.iconButton.alpha = 0f
                                (row.rowView as ViewGroup)[0].alpha = 0f
                                (row.rowView as ViewGroup)[0].translationX = slideOffset
                            }
                        }
                        ringerButton.visibility = View.GONE
                        ringerButton.alpha = 0f
                        ringerButton.translationX = slideOffset
                        if (showMediaOutput) {
                            extraButton.visibility = View.GONE
                            extraButton.alpha = 0f
                            extraButton.translationX = slideOffset
                        }
                        updateRowVisibility(currentRow)
                    }
                }, 50)
            }
        // Flips the indicator to collapsed as soon as the hide starts, ahead of the delayed state
        // reset above.
        animator.withStartAction {
            if (expanded) {
                (moreButton as ExpandableIndicator).setExpanded(false)
            }
        }
        return animator
    }

    override fun onWindowShown() {
        // Slides the panel back to translationX 0 over 300 ms.
        val panelAnimation = panel.animate().translationX(0f).setDuration(300)
            .setInterpolator(Interpolators.SHOW)
        fadeAnimator(panelAnimation, false)
        panelAnimation.start()
    }

    override fun setupLayout() {
        // A single-row dialog keeps its row visible. With more rows, every row's first child
        // starts transparent.
        if (rows.size == 1) return
        for (row in rows) {
            (row.rowView as ViewGroup)[0].alpha = 0f
        }
    }

    override fun copyRowStyle() {
        // After the base copy, the newest row's first child is parked, so a row added later starts
        // collapsed.
        super.copyRowStyle()
        (rows.lastElement().rowView as ViewGroup)[0].alpha = 0f
        (rows.lastElement().rowView as ViewGroup)[0].translationX = slideOffset
    }

    override fun reorderRows() {
        super.reorderRows()
        // Parks the previously active row's child and shows the current one at zero offset, then
        // records it in activeRow.
        val active = activeRow
        if (active != null) {
            (active.rowView as ViewGroup)[0].alpha = 0f
            (active.rowView as ViewGroup)[0].translationX = slideOffset
        }
        val newActive = currentRow
        activeRow = newActive
        (newActive.rowView as ViewGroup)[0].alpha = 1f
        (newActive.rowView as ViewGroup)[0].translationX = 0f
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        modeIcon.imageTintList = accentTint
        applyAccentColor(color)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        // The ringer button and the expand control's container take their tint from
        // sliderBackground, so they match the sliders.
        ringerButton.backgroundTintList = sliderBackground.backgroundTintList
        (moreButton.parent as View).backgroundTintList = sliderBackground.backgroundTintList
        (ringerButton as ImageView).imageTintList = iconTint
        moreButton.imageTintList = iconTint
        applyColors(0, color,0,null )
    }

    override fun applyGravity(newGravity: Int) {
        super.applyGravity(newGravity)


        val parent = (ringerButton.parent as ViewGroup)
        val gravity = this.gravity
        // Left gravity gives -14 dp, so hidden parts sit toward the left edge, and right gravity
        // gives +14 dp. For example, at density 3, 14 dp is 42 px. Other gravities keep the
        // previous offset.
        if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            moreButton.rotation = -90f
            parent.layoutDirection = View.LAYOUT_DIRECTION_LTR
            slideOffset =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    -14f,
                    Resources.getSystem().displayMetrics
                )
        } else if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            moreButton.rotation = 90f
            parent.layoutDirection = View.LAYOUT_DIRECTION_RTL
            slideOffset =
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    14f,
                    Resources.getSystem().displayMetrics
                )
        }

        // Moves each row's first child and both buttons to the offset just chosen.
        for (row in rows) {
            (row.rowView as ViewGroup)[0].translationX = slideOffset
        }
        ringerButton.translationX = slideOffset
        extraButton.translationX = slideOffset
    }

    override fun resetState() {
        (moreButton as ExpandableIndicator).setExpanded(expanded)
        if (expanded) {
            updateRowVisibility(activeRow)

            // i counts only visible, non-active rows, so delays step 0, 40, 80 ms without gaps for
            // skipped rows.
            var i = 0
            for (row in rows) {
                if (row == activeRow) continue
                if (row.rowView.visibility == View.VISIBLE) {
                    (row.rowView as ViewGroup)[0].animate().alpha(1f).translationX(0f).setDuration(200)
                        .setStartDelay((i * 40).toLong())
                    i++
                }
            }
            ringerButton.visibility = View.VISIBLE
            ringerButton.animate().alpha(1f).translationX(0f).setStartDelay(0)
                .setDuration(200)
            if (showMediaOutput) {
                extraButton.visibility = View.VISIBLE
                extraButton.animate().alpha(1f).translationX(0f).setStartDelay(0)
                    .setDuration(200).setStartDelay(40)
            }
        } else {
            var i = 0
            // Rows collapse in reverse order, so the last row leaves first.
            for (index in rows.indicesOf().reversedRange()) {
                val row = rows[index]
                if (row == activeRow) continue
                if (row.rowView.visibility == View.VISIBLE) {
                    (row.rowView as ViewGroup)[0].animate().alpha(0f)
                        .translationX(slideOffset).setDuration(200)
                        .setStartDelay((i * 40).toLong())
                    i++
                }
            }
            // Clamping i to 2 keeps the button delays below from going negative. With three rows
            // faded (i = 3), the ringer waits 80 ms and the extra button 40 ms. With no rows
            // faded, they wait 40 ms and 0 ms.
            if (i < 2) i = 2
            ringerButton.animate().alpha(0f).translationX(slideOffset)
                .setStartDelay(((i - 1) * 40).toLong())
            if (showMediaOutput) {
                extraButton.animate().alpha(0f).translationX(slideOffset)
                    .setStartDelay(((i - 2) * 40).toLong())
            }
            (otherRow.rowView as ViewGroup)[0].animate().withEndAction {
                // Runs when otherRow's child animation ends. Only then is row visibility updated
                // and the buttons set to GONE, so they stay on screen while they fade.
                updateRowVisibility(activeRow)
                ringerButton.visibility = View.GONE
                if (showMediaOutput) {
                    extraButton.visibility = View.GONE
                }
            }
        }
    }

    override fun setStreams(streams: IntArray) {
        // After the base class stores the streams, the expand control's container is shown only
        // when more than one stream id is present.
        super.setStreams(streams)
        (moreButton.parent as View).visibility =
            if (streamIds.size > 1) View.VISIBLE else View.GONE
    }

    override fun setPanelAlpha(alpha: Int) {
        super.setPanelAlpha(alpha)
        // Both buttons are hidden whatever alpha the panel gets. Only resetState's expand
        // animation brings them back.
        ringerButton.alpha = 0f
        extraButton.alpha = 0f
    }

    override fun setGradient(gradient: Boolean, nightMode: Boolean) {
        super.setGradient(gradient, nightMode)
        // With gradient on, the accent comes from getAccentColor. Otherwise accentTint is applied
        // again only when modeIcon's tint differs from it. The !! requires modeIcon to already
        // have a tint list, as setAccentColor gives it.
        if (gradient) {
            applyAccentColor(getAccentColor(context))
        } else {
            if (modeIcon.imageTintList!!.defaultColor != accentTint.defaultColor) {
                applyAccentColor(
                    accentTint.defaultColor
                )
            }
        }
    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row,enable,progress)
        // A null row throws at the !!. A row without streamState keeps its label unchanged.
        val streamState = row!!.streamState ?: return
        val percentText = row.rowView.findViewById<TextView>(R.id.slider_percent)
        // For example, level 7 of max 15 gives 0.4667, which the percent formatter writes as "47%"
        // in an English locale.
        val fraction = streamState.level.toDouble() / streamState.levelMax
        percentText.text = NumberFormat.getPercentInstance().format(fraction)
    }

    fun applyAccentColor(color: Int) {
        val shadeTint: ColorStateList

        // A dark accent (luminance below 0.22) is passed to adjustLightness with +36, and a
        // lighter one with -36. The resulting shade is used for the colour set and for every row's
        // percent text.
        if (ColorUtils.calculateLuminance(color) < .22f) {
            shadeTint = ColorStateList.valueOf(adjustLightness(color, 36))
        } else {
            shadeTint = ColorStateList.valueOf(adjustLightness(color, -36))
        }
        applyColors(color, 0, 0, shadeTint)
        rows.forEach {
            it.rowView.findViewById<TextView>(R.id.slider_percent).setTextColor(shadeTint.defaultColor)
        }
    }
}
