/*
 * RingerPanel is a volume dialog that extends BaseVolumeDialog with its own icon pairs, tints and
 * an expand/collapse mode. When expanded, the slider card widens to hold every stream side by side
 * and the panel moves toward the middle of the root view. The ringer and settings labels fade in
 * as it does. resetState works out the expanded geometry and keeps it in expandAnimation and
 * collapseAnimation, and each method that changes layout sets expandAnimation to null so the next
 * resetState rebuilds them. Tints come from applyBackgroundTint (foregroundTint) and from
 * setAccentColor or onRowsUpdated (accentContrastTint), and updateModeIcon needs both to be set
 * first.
 */
package app.volume.slider

import android.animation.Animator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.media.AudioManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.core.util.size
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.anim.CardAnimator
import app.crypto.adjustLightness
import app.crypto.containsValue
import app.crypto.isDarkColor
import app.crypto.setVisibleOrGone
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.RowConfig
import app.util.DimenUtils
import com.welvelia.volumo.R

class RingerPanel(context: Context, config: RowConfig):BaseVolumeDialog(context, config) {
    /**
     * Offsets the panel reaches at full expansion (t = 1), computed in resetState.
     */
    private var translationXTarget = 0f
    private var translationYTarget = 0f
    /**
     * Horizontal padding each visible stream row gets at full expansion: 8dp normally, 0 when the
     * wide layout does not fit.
     */
    private var childPadding = 0

    /**
     * Parent of mRingerText, bound in setupLayout; its tint follows the ringer mode, and its alpha
     * fades during expansion unless the mode is silent.
     */
    private lateinit var mRingerBackground: View

    private lateinit var mRingerText: TextView
    private lateinit var mSettingsText: TextView
    /**
     * A null value marks the cached geometry as stale. collapseAnimation is only built together
     * with this one, so it is set whenever this is.
     */
    private var expandAnimation: CardAnimator? = null
    private var collapseAnimation: CardAnimator? = null

    private var foregroundTint: ColorStateList? = null
    private var accentContrastTint: ColorStateList? = null

    override fun getAlarmIcons(): IntArray {
        return intArrayOf(R.drawable.s1869, R.drawable.o1872)
    }

    override fun getSystemIcons(): IntArray {
        return intArrayOf(R.drawable.p1808, R.drawable.h1809)
    }

    override fun getRingIcons(): IntArray {
        return intArrayOf(R.drawable.y1814, R.drawable.w1815)
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(R.drawable.u1810, R.drawable.n1811)
    }

    override fun getNotificationIcons(): IntArray {
        return intArrayOf(R.drawable.y1897, R.drawable.t1898)
    }

    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.l1817, R.drawable.l1818)
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.q1812, R.drawable.c1813)
    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row, enable, progress)
        // The value is compared as a percentage of max. With max 1000, progress 1 gives 0.1 and
        // takes foregroundTint, while progress 2 gives 0.2 and takes accentContrastTint. With max
        // 100, only progress 0 qualifies.
        val tint =
            if ((progress * 100).toFloat() / row!!.slider.max <= 0.1F) foregroundTint else accentContrastTint
        // Reference comparison skips reassigning the same tint object. The tint can still be null
        // before the color setters have run.
        if (tint !== row.iconButton.imageTintList) {
            row.iconButton.imageTintList = tint
        }
    }

    override fun createHideAnimator(): ViewPropertyAnimator {
        return panel.animate()
            .setDuration(250L)
            .setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
            .withEndAction {
                // 50ms after the hide animation ends, the window is removed, and an expanded panel
                // is reset to collapsed with both cards snapped to progress 0, so the next show
                // starts collapsed.
                handler.postDelayed({
                    removeWindow()
                    if (expanded) {
                        expanded = false
                        if (expandAnimation != null) {
                            expandAnimation!!.applyProgress(0f)
                            collapseAnimation!!.applyProgress(0F)
                        }
                    }
                }, 50L)
            }
    }

    override fun getRowLayoutResId() = R.layout.h2665

    /**
     * Number of slots the expanded card must hold. The focused stream adds one slot when it is not
     * among streamIds, for example 2 ids + 1 enabled + 1 = 4.
     */
    private val itemCount: Int
        get() = streamIds.size + enabledStreams.size + if (!streamIds.containsValue(focusedStream)) 1 else 0

    override fun getLayoutResId() = R.layout.p2651

    fun setMediaOutputVisible(enabled: Boolean) {
    }

    /**
     * Must run before applyBackgroundTint or updateModeIcon, which use these lateinit views.
     */
    override fun setupLayout() {
        mRingerText = panel.findViewById(R.id.i2311)
        mSettingsText = panel.findViewById(R.id.m2341)
        mRingerBackground = mRingerText.parent as View
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        // Contrasting tint against the accent; used for icons above the lowest values and for
        // silent-mode text.
        accentContrastTint = if (isDarkColor(color)) ColorStateList.valueOf(Color.WHITE)
        else ColorStateList.valueOf(Color.BLACK)
        applyColors(color, 0, 0, null)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        // The thresholds split colors into very dark (below 0.025), dark (below 0.1) and the rest,
        // and each band gets its own pair of lightness offsets. For example, luminance 0.05 takes
        // −10 for the background and 46 for the foreground.
        val luminance = ColorUtils.calculateLuminance(color)
        val background: Int
        val foreground: Int
        when {
            luminance < 0.025F -> {
                background = adjustLightness(color, 18)
                foreground = adjustLightness(color, 70)
            }
            luminance < 0.1F -> {
                background = adjustLightness(color, -10)
                foreground = adjustLightness(color, 46)
            }
            else -> {
                background = adjustLightness(color, -6)
                foreground = adjustLightness(color, -50)
            }
        }
        // One shared tint for the mode, more, ringer and captions icons and both labels.
        // setRowValue and updateModeIcon also reuse it.
        foregroundTint = ColorStateList.valueOf(foreground)
        modeIcon.imageTintList = this.foregroundTint
        moreButton.imageTintList = this.foregroundTint
        (ringerButton as ImageView).imageTintList = this.foregroundTint
        captionsButton.imageTintList = this.foregroundTint
        mRingerText.setTextColor(foreground)
        mSettingsText.setTextColor(foreground)

        applyColors(0, background, 0, null)
    }

    override fun getDefaultOffset(): Int =
        DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F).toInt()

    override fun applyGravity(newGravity: Int) {
        super.applyGravity(newGravity)
        // Stream rows stay left to right whatever the gravity. The cache is cleared because the
        // sign of the X target depends on horizontal gravity.
        streamContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
        expandAnimation = null
    }

    override fun alignCaptionsMargin(params: ViewGroup.MarginLayoutParams) {
        val captionsParams = captionsButton.layoutParams as ViewGroup.MarginLayoutParams
        // Aligns the given view with the captions button's top margin and centres it in its
        // LinearLayout.
        params.topMargin = captionsParams.topMargin
        (params as LinearLayout.LayoutParams).gravity = Gravity.CENTER
    }

    override fun reorderRows() {
        super.reorderRows()
        // The current row is forced opaque because the expand animator only fades rows after the
        // first child.
        this.currentRow.rowView.alpha = 1f
        this.expandAnimation = null
    }

    override fun dismiss() {
        // While expanded, dismissing triggers moreButton's click (marked as collapse) instead of
        // closing the dialog.
        if (expanded) {
            moreButton.callOnClick() // collapse
        } else super.dismiss()
    }

    override fun ensureOverlay() {
        super.ensureOverlay()
        this.dismiss()
    }

    override fun resetState() {
        if (rootView == null || state == null) return

        val activeRow = currentRow
        // The geometry is built once per invalidation. The slot width is slider + 12dp +
        // childPadding. At 1dp = 1px, a 40px slider with 4 items gives 60 × 4 + 20 = 260. If the
        // root is 250 wide, the fallback gives (10 + 40) × 4 + 8 = 208. If 208 still does not fit,
        // (6 + 40) × 4 = 184.
        if (expandAnimation == null) {
            childPadding = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F).toInt()
            val width = activeRow.slider.width +
                DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F).toInt() + childPadding
            var estimatedWidth = (itemCount * width).toFloat()
            estimatedWidth += TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20F, Resources.getSystem().displayMetrics
            )
            // fall back to narrower rows while the expanded panel does not fit
            if (estimatedWidth >= rootView.width) {
                childPadding = 0
                estimatedWidth = (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10F, Resources.getSystem().displayMetrics
                ) + activeRow.slider.width) * itemCount +
                    DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F).toInt()
            }
            if (estimatedWidth >= rootView.width) {
                childPadding = 0
                estimatedWidth = (TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 6F, Resources.getSystem().displayMetrics
                ) + activeRow.slider.width) * itemCount
            }
            val interpolator = DecelerateInterpolator()
            val backgroundCard = sliderBackground as CardView
            // The expanded background card is 48dp taller than its measured height and has 12dp
            // corners.
            val backgroundHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 48F, Resources.getSystem().displayMetrics
            ) + backgroundCard.measuredHeight
            val backgroundCorner = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F)
            expandAnimation = CardAnimator(
                backgroundCard, endWidth = estimatedWidth,
                endHeight = backgroundHeight, endRadius = backgroundCorner, interpolator = interpolator
            )
            val collapsedCard: CardView = panelContainer as CardView
            collapseAnimation = CardAnimator(
                collapsedCard, endWidth = estimatedWidth,
                endHeight = panelContainer.width.toFloat(),
                endRadius = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F),
                interpolator = interpolator
            )
            // Moves the expanded card to about the horizontal centre: half the free width minus
            // 4dp. A root of 1080 and a width of 600 give 236. With right gravity the sign flips,
            // so the panel moves left.
            val touchOffset =
                (rootView.width - estimatedWidth) / 2F - DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F).toInt()
            this.translationXTarget = touchOffset
            if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                translationXTarget = -translationXTarget
            }
            // The Y target is the distance from the current panel.y to a position centred
            // vertically with 16dp reserved.
            val panelOffset = (rootView.height - panel.height - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16F, Resources.getSystem().displayMetrics
            )) / 2
            translationYTarget = panelOffset - panel.y
        }
        // While expanded, insets listeners are detached and outside touches go to
        // OutsideTouchDismisserTwo; otherwise the default touchListener handles them.
        setInsetsListenersAttached(!expanded)
        if (expanded) {
            rootView.setOnTouchListener(OutsideTouchDismisserTwo(this))
        } else {
            rootView.setOnTouchListener(touchListener)
        }

        // Read once before animating. In silent mode the ringer background keeps the full alpha
        // that updateModeIcon gave it.
        val hasColor = state.ringerMode != AudioManager.RINGER_MODE_SILENT
        // Each property moves linearly with t, from collapsed (0) to the targets (1).
        val animator = expandAnimation!!.createAnimator(expanded) { t: Float ->
            if (panel != null) {
                panel.translationX = t * translationXTarget
                panel.translationY = t * translationYTarget
                // Fades opposite to the text: t = 0.5 gives alpha 127.
                if (hasColor) mRingerBackground.background.alpha = ((1 - t) * 255).toInt()

                ringerButton.alpha = t
                mRingerText.alpha = t
                mSettingsText.alpha = t
                if (showMediaOutput) {
                    extraButton.alpha = t
                    // Height grows with t until it equals the width at full expansion.
                    extraButton.layoutParams.height = (extraButton.width * t).toInt()
                }
                // The range includes childCount; getChildAt returns null for that index, and the
                // null check skips it.
                for (i in 0..streamContainer.childCount) {
                    val child = streamContainer.getChildAt(i)
                    if (child != null && child.isVisible) {
                        val padding = (childPadding * t).toInt()
                        child.setPadding(padding, 0, padding, 0)
                        // Child 0 never fades, so the current row stays visible throughout.
                        if (i > 0) child.alpha = t
                    }
                }
            }
        }
        // Expanding shows rows at once. Collapsing updates row visibility only when the animation
        // ends, so rows stay visible while they fade. The ringer controls toggle after 100ms
        // either way.
        if (expanded) {
            updateRowVisibility(activeRow)
            if (showMediaOutput) extraButton.isVisible = true
            handler.postDelayed({
                (ringerButton.parent as View).setVisibleOrGone(true)
                mRingerText.setVisibleOrGone(true)
            }, 100L)
        } else {
            handler.postDelayed({
                (ringerButton.parent as View).setVisibleOrGone(false)
                mRingerText.setVisibleOrGone(false)
            }, 100L)
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    updateRowVisibility(activeRow)
                    if (showMediaOutput) extraButton.isGone = true
                }

                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
        }
        animator.start()
        // Animates panelContainer at the same time as the background card.
        collapseAnimation!!.createAnimator(expanded).start()
    }

    override fun setSliderHeight(height: Int) {
        super.setSliderHeight(height)
        // A new slider height changes the slot width, so the geometry is rebuilt.
        expandAnimation = null
    }

    override fun setExpandedSize(expand: Boolean) {
        // While expanded, it collapses, hides the dialog and retries after 500ms. The retry goes
        // through this same check again.
        if (expanded) {
            // collapse first, then apply the size once the panel has settled
            dismiss()
            super.dismiss()
            handler.postDelayed({ setExpandedSize(expand) }, 500L)
        } else {
            super.setExpandedSize(expand)
        }
    }

    override fun setStreams(ids: IntArray) {
        super.setStreams(ids)
        expandAnimation = null
        if (streamIds.size == 1) {
            // With one stream, the container height becomes wrap-content.
            panelContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    fun setSliderHeightInternal(height: Int) {
        // Ignores height and only invalidates the expansion geometry.
        expandAnimation = null
    }

    override fun onWindowShown() {
        // Slides the panel back to translationX 0 over 300ms, undoing any expanded offset.
        val animator = panel.animate()
            .translationX(0F)
            .setDuration(300)
            .setInterpolator(Interpolators.SHOW)
        fadeAnimator(animator, false)
        animator.start()
    }

    override fun getRingerResId() = R.drawable.u1816


    override fun copyRowStyle() {
        super.copyRowStyle()
        // Collapses before invalidating, so the next expansion is built from the restyled rows.
        if (this.expanded) {
            moreButton.callOnClick()
        }
        expandAnimation = null
    }

    override fun updateModeIcon() {
        super.updateModeIcon()
        if (state == null) return
        // Silent mode gives the background the accent tint, kept fully opaque while expanded, with
        // contrasting text and icon. Other modes match the first row's slider background and go
        // transparent while expanded.
        if (state.ringerMode == AudioManager.RINGER_MODE_SILENT) {
            mRingerBackground.backgroundTintList = accentTint
            if (expanded) mRingerBackground.background.alpha = 255
            // Requires setAccentColor or onRowsUpdated to have set accentContrastTint first.
            mRingerText.setTextColor(accentContrastTint!!.defaultColor)
            modeIcon.imageTintList = accentContrastTint
        } else {
            mRingerBackground.backgroundTintList =
                ColorStateList.valueOf(rows[0].slider.backgroundPaint.color)
            if (this.expanded) {
                mRingerBackground.background.alpha = 0
            }
            // Requires applyBackgroundTint to have set foregroundTint first.
            mRingerText.setTextColor(foregroundTint!!.defaultColor)
            modeIcon.imageTintList = foregroundTint
        }
        // The label copies the mode icon's current content description.
        mRingerText.text = modeIcon.contentDescription
    }

    override fun onRowsUpdated() {
        // Unlike the other overrides, this does not call super. It recomputes the contrast tint
        // from accentTint and applies it to the first row's icon.
        modeIcon.setImageResource(R.drawable.g1880)
        mRingerBackground.backgroundTintList =
            ColorStateList.valueOf(rows[0].slider.backgroundPaint.color)
        accentContrastTint = if (isDarkColor(accentTint.defaultColor)) ColorStateList.valueOf(Color.WHITE)
        else ColorStateList.valueOf(Color.BLACK)
        rows[0].iconButton.imageTintList = accentContrastTint
    }
}
