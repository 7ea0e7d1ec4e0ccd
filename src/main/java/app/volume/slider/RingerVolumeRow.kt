/*
 * Shows a volume panel whose slider background expands sideways by animating OutlineClipView's
 * locked width. The width starts at 64 dp and toggles between moreButton's width and the full
 * background width. Exact left or right gravity flips the layout direction and rotates moreButton
 * so the panel opens away from its screen edge. The background tint produces lighter or darker
 * collapsed and inactive shades depending on how dark the base colour is. mRingerText is bound in
 * setupLayout, which therefore has to run before the colour, mode icon and visibility updates.
 */
package app.volume.slider

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.crypto.adjustLightness
import app.crypto.isDarkColor
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import app.util.DimenUtils
import com.welvelia.volumo.R

class RingerVolumeRow(context: Context, dialogConfig: RowConfig) : BaseVolumeDialog(context, dialogConfig) {

    /**
     * This is lateinit and assigned only in setupLayout. applyBackgroundTint, updateModeIcon and
     * updateVisibility throw if they run before it.
     */
    lateinit var mRingerText: TextView

    override fun getSystemIcons(): IntArray =
        intArrayOf(R.drawable.n1848, R.drawable.n1847)

    override fun getBluetoothIcons(): IntArray =
        intArrayOf(R.drawable.f1849, R.drawable.f1849)

    override fun getDefaultIcons(): IntArray =
        intArrayOf(R.drawable.g1868, R.drawable.q1866)

    override fun getNotificationIcons(): IntArray =
        intArrayOf(R.drawable.k1901, R.drawable.k1901)

    override fun getVoiceCallIcons(): IntArray =
        intArrayOf(R.drawable.s1904, R.drawable.s1904)

    override fun getRingIcons(): IntArray =
        intArrayOf(R.drawable.c1891, R.drawable.p1889)

    override fun getAlarmIcons(): IntArray =
        intArrayOf(R.drawable.s1869, R.drawable.o1872)

    override fun onRowsUpdated() {
        // Each row update resets the mode icon to one fixed drawable tinted with the accent
        // colour.
        modeIcon.setImageResource(R.drawable.g1880)
        modeIcon.imageTintList = accentTint
    }

    override fun setupLayout() {
        mRingerText = panel.findViewById(R.id.i2311)
        (sliderBackground as OutlineClipView).setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics))
        val thumbSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.5f, Resources.getSystem().displayMetrics)
        (sliderBackground as OutlineClipView).setLockedWidth(DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64).toInt())
        for (row in rows) {
            row.slider.setThumbSize(thumbSize)
        }
        // The click forwarding is installed only when windowParams is non-null. A tap on
        // extraButton's parent then runs extraButton's own click handler.
        if (windowParams != null) {
            (extraButton.parent as View).setOnClickListener {
                extraButton.callOnClick()
            }
        }
    }

    override fun setAccentColor(accentColor: Int) {
        super.setAccentColor(accentColor)
        modeIcon.imageTintList = accentTint
        extraButton.imageTintList = accentTint
        // Transparent fills the second colour slot here, and applyBackgroundTint later supplies
        // inactiveColor for it.
        applyColors(accentColor, Color.TRANSPARENT, accentColor, null)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        val collapsedColor: Int
        val inactiveColor: Int
        // A dark base lightens the collapsed shade by 7 and the inactive shade by 50. A light base
        // darkens them by 4 and 50.
        if (isDarkColor(color)) {
            collapsedColor = adjustLightness(color, 7)
            inactiveColor = adjustLightness(color, 50)
        } else {
            collapsedColor = adjustLightness(color, -4)
            inactiveColor = adjustLightness(color, -50)
        }
        (streamContainer.parent as View).backgroundTintList = ColorStateList.valueOf(collapsedColor)
        extraButton.imageTintList = iconTint
        (extraButton.parent as View).backgroundTintList = panelContainer.backgroundTintList
        mRingerText.setTextColor(iconTint)
        panel.findViewById<TextView>(R.id.one_volume_text).setTextColor(iconTint)
        (ringerButton as ImageView).imageTintList = iconTint
        moreButton.imageTintList = iconTint
        // Fills the slots left transparent in setAccentColor, so the last call decides the colours
        // shown.
        applyColors(Color.TRANSPARENT, inactiveColor, Color.TRANSPARENT, iconTint)
    }

    override fun applyGravity(gravity: Int) {
        super.applyGravity(gravity)
        (panelContainer.parent as View).layoutParams.let { it as LinearLayout.LayoutParams }.let {
            it.gravity = this@RingerVolumeRow.gravity
        }

        val containerLayout = moreButton.parent as ViewGroup
        // Only horizontal gravity that masks to LEFT or RIGHT is handled, and START and END also
        // reduce to those values. Any other gravity leaves the rotation and layout direction
        // unchanged.
        when {
            (this.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT -> {
                moreButton.rotation = 180f
                containerLayout.layoutDirection = View.LAYOUT_DIRECTION_LTR
                panelContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
                (sliderBackground as OutlineClipView).setDummyRtl(false)
            }
            (this.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT -> {
                moreButton.rotation = 0f
                containerLayout.layoutDirection = View.LAYOUT_DIRECTION_RTL
                panelContainer.layoutDirection = View.LAYOUT_DIRECTION_RTL
                (sliderBackground as OutlineClipView).setDummyRtl(true)
            }
        }
    }

    /**
     * Fades the panel over 250 ms. The window closes 50 ms after the end, and a panel that was
     * expanded is then reset to collapsed with its width locked at moreButton's width.
     */
    override fun createHideAnimator(): ViewPropertyAnimator {
        return panel.animate()
            .setDuration(250)
            .setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
            .withEndAction {
                handler.postDelayed(
                    {
                        closeWindow()
                        if (expanded) {
                            expanded = false
                            updateVisibility()
                            (sliderBackground as OutlineClipView).setLockedWidth(moreButton.width)
                        }
                    },
                    50
                )
            }
            .withStartAction {
                // start closing icon
                if (expanded) {
                    // A zero duration makes the close icon flip instantly when the hide starts.
                    moreButton.animate().rotationBy(180f).duration = 0L
                }
            }
    }

    override fun onWindowShown() {
        // Slides the panel back to translationX 0 over 300 ms. fadeAnimator with false is attached
        // before the animation starts.
        val animator = panel.animate()
            .translationX(0f)
            .setDuration(300)
            .setInterpolator(Interpolators.SHOW)
        fadeAnimator(animator, false)
        animator.start()
    }

    override fun resetState() {
        // moreButton is disabled until the width animation ends, so a second tap cannot start an
        // overlapping toggle. Both end actions enable it again, and each toggle rotates it by 180
        // degrees.
        moreButton.isEnabled = false
        moreButton.animate().rotationBy(180f).setInterpolator(Interpolators.SHOW).setDuration(250L)
        if (expanded) {
            updateVisibility()
            sliderBackground.post {
                animateWidth(
                    moreButton.width,
                    sliderBackground.width,
                    object : Runnable {
                        override fun run() {
                            moreButton.isEnabled = true
                        }
                    }
                )
            }
        } else {
            animateWidth(
                sliderBackground.width,
                moreButton.width,
                object : Runnable {
                    override fun run() {
                        updateVisibility()
                        moreButton.isEnabled = true
                    }
                }
            )
        }
    }

    override fun updateModeIcon() {
        super.updateModeIcon()
        // The ringer label copies the mode icon's content description, but only once state is
        // non-null.
        if (state != null) {
            mRingerText.text = modeIcon.contentDescription
        }
    }

    override fun getLayoutResId(): Int =
        R.layout.g2656
    override fun getRowLayoutResId(): Int =
        R.layout.o2671
    override fun getRingerResId(): Int =
        R.drawable.y1896

    /**
     * Animates the locked width over 300 ms and runs endAction from onAnimationEnd. The media
     * output holder fades to 1 or 0 according to expanded at call time.
     */
    fun animateWidth(start: Int, target: Int, endAction: Runnable) {
        val animator = ValueAnimator.ofInt(start, target)
            .apply { addUpdateListener { (sliderBackground as OutlineClipView).setLockedWidth(it.animatedValue as Int);sliderBackground.invalidate() } }
            .apply { interpolator = Interpolators.SHOW }.apply { duration = 300 }
            .apply { addListener(EndActionListener(endAction)) }
        if (showMediaOutput) {
            (extraButton.parent as View).animate().alpha(if (expanded) 1f else 0f).setDuration(300L)
        }
        animator.start()
    }

    /**
     * The ringer text and the media output holder share one slot. Only the ringer text is toggled
     * when media output is off, and only the holder when it is on.
     */
    fun updateVisibility() {
        updateRowVisibility(currentRow)
        ringerButton.visibility = if (expanded) View.VISIBLE else View.GONE
        if (!showMediaOutput) {
            mRingerText.visibility = if (expanded) View.VISIBLE else View.GONE
        } else {
            (extraButton.parent as View).visibility = if (expanded) View.VISIBLE else View.GONE
        }
    }

    /**
     * Intentionally empty; the base has no such setter to skip.
     */
    fun setMediaOutputVisible(visible: Boolean) {
    }

    companion object {
        private fun RingerVolumeRow.closeWindow() {
            removeWindow()
        }
    }

    private class EndActionListener(private val runnable: Runnable) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            runnable.run()
        }
    }
}
