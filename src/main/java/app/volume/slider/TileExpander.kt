/*
 * Customizes the base volume dialog for a card-style panel that can expand sideways into a wider
 * card holding one slot per stream. The icon, layout and color overrides feed the base class, and
 * the color overrides keep a black-or-white contrast tint in step with the accent. resetState does
 * the expanding and collapsing. It computes the expanded card geometry once, caches it in
 * expandAnimator, and drives translation, padding and alpha from one animation value. Every
 * override that changes size, offset, streams, gravity or row order sets expandAnimator to null,
 * so the next resetState measures again from the current views.
 */
package app.volume.slider

import app.util.DimenUtils
import app.anim.CardAnimator
import app.crypto.adjustLightness
import app.crypto.containsValue
import app.crypto.getAccentColor
import app.crypto.isDarkColor
import app.gradient.BaseVolumeDialog
import app.gradient.BaseVolumeDialog.StreamRow
import app.gradient.Interpolators
import app.gradient.RowConfig
import android.animation.Animator
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.core.util.size
import androidx.core.view.get
import com.welvelia.volumo.R

class TileExpander(context: Context?, rowConfig: RowConfig?) : BaseVolumeDialog(context, rowConfig) {
    /**
     * Holds the cached expand geometry; null means resetState must recompute widths and offsets
     * before animating.
     */
    var expandAnimator: CardAnimator? = null
    var collapseAnimator: CardAnimator? = null
    /**
     * Horizontal padding in pixels applied to each visible stream child at full expansion; its
     * value is chosen by the fitting steps in resetState.
     */
    var padding = 0
    /**
     * Translation the panel reaches when fully expanded; resetState negates the X value for right
     * gravity so the panel moves toward the screen center.
     */
    var offsetX = 0f
    var offsetY = 0f
    override fun getLayoutResId(): Int {
        return R.layout.r2648
    }

    override fun getRowLayoutResId(): Int {
        return R.layout.e2662
    }

    override fun setupLayout() {}
    public override fun getRingerResId(): Int {
        return R.drawable.h1892
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.s1859, R.drawable.s1863)
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(R.drawable.u1810, R.drawable.n1811)
    }

    override fun getSystemIcons(): IntArray {
        return intArrayOf(R.drawable.t1844, R.drawable.h1809)
    }

    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.l1817, R.drawable.l1818)
    }

    override fun getAlarmIcons(): IntArray {
        return intArrayOf(R.drawable.a1870, R.drawable.o1872)
    }

    override fun getRingIcons(): IntArray? {
        return intArrayOf(R.drawable.u1881, R.drawable.a1885)
    }

    override fun getNotificationIcons(): IntArray? {
        return intArrayOf(R.drawable.y1897, R.drawable.t1898)
    }

    override fun createHideAnimator(): ViewPropertyAnimator {
        // The panel animates over 250ms. Window removal is posted 50ms after the animation ends,
        // and that posted step also returns an expanded panel to its collapsed state, so the next
        // show starts collapsed.
        return panel!!.animate().setDuration(250L).setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
                .withEndAction {
                    handler!!.postDelayed({
                        removeWindow()
                        // Leave the expanded state once the panel is gone
                        if (expanded) {
                            expanded = false
                            // Snaps the cached card back to its start size without animating,
                            // since the window is already gone.
                            expandAnimator?.applyProgress(0f)
                            panelContainer!!.setAlpha(1f)
                        }
                    }, 50L)
                }
    }

    override fun onWindowShown() {
        // Slides the panel back to zero X translation over 300ms.
        val animator = panel!!.animate().translationX(0f).setDuration(300L).setInterpolator(Interpolators.SHOW)
        fadeAnimator(animator, false)
        animator.start()
    }

    override fun copyRowStyle() {
        super.copyRowStyle()
        // While expanded, the more button's click handler runs before the cached animator is
        // dropped.
        if (expanded) moreButton!!.callOnClick()
        expandAnimator = null
    }

    var accentContrastTint: ColorStateList? = null
    override fun onRowsUpdated() {
        modeIcon!!.setImageResource(R.drawable.u1881)
        // The contrast tint is white on a dark accent and black on a light one; the first row's
        // icon uses it.
        accentContrastTint = if (isDarkColor(accentTint!!.defaultColor)) ColorStateList.valueOf(Color.WHITE) else ColorStateList.valueOf(Color.BLACK)
        rows!![0]!!.iconButton!!.setImageTintList(accentContrastTint)
    }

    override fun reorderRows() {
        super.reorderRows()
        currentRow!!.rowView.setAlpha(1f)
        expandAnimator = null
    }

    override fun ensureOverlay() {
        super.ensureOverlay()
        dismiss()
    }

    override fun setAccentColor(accentColor: Int) {
        super.setAccentColor(accentColor)
        // Stores the contrast tint in the field as well, so later calls to setRowValue and
        // applyBackgroundTint reuse it.
        val tint = ColorStateList.valueOf(if (isDarkColor(accentColor)) Color.WHITE else Color.BLACK).also { accentContrastTint = it }
        modeIcon!!.setImageTintList(tint)
        moreButton!!.setImageTintList(accentContrastTint)
        captionsButton!!.setImageTintList(accentContrastTint)
        (ringerButton as ImageView).setImageTintList(accentContrastTint)
        extraButton!!.setImageTintList(accentContrastTint)
        (panelContainer as CardView).setCardBackgroundColor(accentTint)
        applyColors(accentColor, 0, 0, null)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        panelContainer!!.setBackgroundTintList(null)
        (panelContainer as CardView).setCardBackgroundColor(accentTint)
        extraButton!!.setImageTintList(accentContrastTint)
        // The slider background is lightened by 7 on a dark background and darkened by 5 on a
        // light one.
        if (isDarkColor(color)) {
            // The amount passed is 7 on a dark background and -5 on a light one.
            sliderBackground!!.setBackgroundTintList(ColorStateList.valueOf(adjustLightness(color, 7)))
        } else {
            sliderBackground!!.setBackgroundTintList(ColorStateList.valueOf(adjustLightness(color, -5)))
        }
        applyColors(0, color, 0, null)
    }

    override fun applyGravity(gravity: Int) {
        super.applyGravity(gravity)
        streamContainer!!.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        expandAnimator = null
    }

    override fun resetState() {
        val current = currentRow!!
        // Geometry is measured only when the cache was cleared, so it reflects the slider width
        // and root size at that moment.
        if (expandAnimator == null) {
            padding = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8).toInt()
            // Example, if 8dp and 12dp come to 16 and 24 px: a 100px slider gives 100 + 24 + 16 =
            // 140 px per slot, and five slots give 700 px plus the 4dp margin.
            val rowWidth = current.slider!!.width + DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12).toInt() + padding
            var expandedWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, Resources.getSystem().displayMetrics) + slotCount() * rowWidth
            // Use narrower rows while the expanded panel doesn't fit the screen
            if (expandedWidth >= rootView!!.width) {
                padding = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4).toInt()
                val narrowRowWidth = current.slider!!.width + DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6).toInt() + padding
                expandedWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, Resources.getSystem().displayMetrics) + slotCount() * narrowRowWidth
            }
            // The last step drops the spacing and keeps 2dp padding, with a 20dp margin. It is not
            // checked again, so this width is used even if it still does not fit.
            if (expandedWidth >= rootView!!.width) {
                padding = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2).toInt()
                val tightRowWidth = current.slider!!.width + padding
                expandedWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, Resources.getSystem().displayMetrics) + slotCount() * tightRowWidth
            }
            val decelerateInterpolator = DecelerateInterpolator()
            expandAnimator = CardAnimator(
                    sliderBackground as CardView,
                    endWidth = expandedWidth,
                    endHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, Resources.getSystem().displayMetrics) + sliderBackground!!.measuredHeight,
                    endRadius = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f),
                    interpolator = decelerateInterpolator)
            collapseAnimator = CardAnimator(
                    panelContainer as CardView,
                    endHeight = panelContainer!!.width.toFloat(),
                    interpolator = decelerateInterpolator)
            // Centers the expanded card horizontally, minus 4dp. With a 1080 px root and 900 px
            // card this is 90 px minus the 4dp.
            offsetX = (rootView!!.width - expandedWidth) / 2 - DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4).toInt()
            if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                offsetX = -offsetX
            }
            // Moves the panel so it ends centered vertically in the root, allowing 16dp, measured
            // from the panel's current y and offset by half the container height.
            offsetY = (rootView!!.height - panel!!.height - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics)) / 2 - panel!!.y + panelContainer!!.height / 2
        }
        // Insets listeners stay attached only while collapsed. While expanded, touches on the root
        // go to OutsideTouchDismisserAlt instead of the usual listener.
        setInsetsListenersAttached(!expanded)
        if (expanded) rootView!!.setOnTouchListener(OutsideTouchDismisserAlt(this)) else rootView!!.setOnTouchListener(touchListener)
        // At value 0 the panel sits at its resting position; at 1 it has the full offsetX and
        // offsetY. The first container child fades out as the second fades in.
        val animator = expandAnimator!!.createAnimator(expanded) { value ->
            if (panel != null) {
                panel!!.setTranslationX(offsetX * value)
                panel!!.setTranslationY(offsetY * value)
                ringerButton!!.setAlpha(value)
                if (showMediaOutput) extraButton!!.setAlpha(value)
                panelContainer[0].setAlpha(1 - value)
                panelContainer[1].setAlpha(value)
                val childCount = streamContainer!!.childCount
                if (childCount >= 0) {
                    var i = 0
                    // The loop runs i from 0 through childCount inclusive. getChildAt returns null
                    // for the final index, and the null check skips it.
                    while (true) {
                        val child = streamContainer!!.getChildAt(i)
                        if (child != null && child.visibility == View.VISIBLE) {
                            val pad = (padding * value).toInt()
                            child.setPadding(pad, 0, pad, 0)
                            // Child 0 keeps its alpha while the other visible children fade with
                            // the value.
                            if (i > 0) {
                                child.setAlpha(value)
                            }
                        }
                        if (i == childCount) {
                            break
                        }
                        i++
                    }
                }
            }
        }
        // On expand, the extra views are made visible before the animation so they can fade in. On
        // collapse, they are hidden only when the animation ends, after they have faded out.
        if (expanded) {
            updateRowVisibility(current)
            panelContainer[1].setVisibility(View.VISIBLE)
            if (showMediaOutput) extraButton!!.setVisibility(View.VISIBLE)
        } else animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                updateRowVisibility(current)
                panelContainer[1].setVisibility(View.GONE)
                if (showMediaOutput) extraButton!!.setVisibility(View.GONE)
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        animator.start()
        // The container card also resizes, toward a height equal to its own width, only when the
        // media output button is not shown.
        if (!showMediaOutput) collapseAnimator!!.createAnimator(expanded).start()
    }

    public override fun getDefaultOffset(): Int {
        return DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14).toInt()
    }

    override fun setOffset(offset: Int) {
        super.setOffset(offset)
        expandAnimator = null
    }

    override fun setExpandedSize(expanded: Boolean) {
        // An expanded panel is dismissed first, and the same request is retried 500ms later. The
        // retry repeats this path while the panel is still expanded.
        if (this.expanded) {
            dismiss()
            super.dismiss()
            handler!!.postDelayed({ setExpandedSize(expanded) }, 500L)
        } else super.setExpandedSize(expanded)
    }

    override fun setStreams(newStreams: IntArray) {
        super.setStreams(newStreams)
        expandAnimator = null
    }

    override fun dismiss() {
        // While expanded, the first dismiss goes through the more button's click handler instead
        // of closing the window.
        if (expanded) moreButton!!.callOnClick() else super.dismiss()
    }

    fun setMediaOutputVisible(visible: Boolean) {}
    override fun setSliderHeight(height: Int) {
        super.setSliderHeight(height)
        expandAnimator = null
    }

    override fun setGradient(enabled: Boolean, animate: Boolean) {
        super.setGradient(enabled, animate)
        if (enabled) (panelContainer as CardView).setCardBackgroundColor(getAccentColor(context)) else (panelContainer as CardView).setCardBackgroundColor(accentTint)
    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row, enable, progress)
        // Near-zero volume uses the muted icon tint
        val tint = if ((progress * 100).toFloat() / row!!.slider!!.max <= .1f) iconTint else accentContrastTint
        // Sets the tint only when it differs from the current one.
        if (tint != row.iconButton!!.getImageTintList()) row.iconButton!!.setImageTintList(tint)
    }

    // One extra slot when the focused stream is not among the listed streams
    fun slotCount(): Int {
        // Adds the enabled and listed stream counts, plus one when focusedStream is not found in
        // streamIds.
        return enabledStreams!!.size + streamIds!!.size + if (streamIds.containsValue(focusedStream)) 0 else 1
    }
}
