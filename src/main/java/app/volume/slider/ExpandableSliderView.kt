/*
 * Implements a volume dialog whose card switches between a single-slider view and an expanded view
 * showing several stream sliders. resetState drives the switch. It builds a CardAnimator sized
 * from the current slider width and computeSpacing, caches it in pendingAnimator, and on each
 * frame fades and shifts the panel, the more button and the stream rows. Layout-changing overrides
 * clear pendingAnimator, so the next resetState measures again. While expanded, dismiss and
 * setExpandedSize go through the more button or a delayed retry, and the hide end action puts the
 * rows back into their collapsed look.
 */
package app.volume.slider

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.core.view.get
import app.anim.CardAnimator
import app.crypto.adjustLightness
import app.crypto.containsValue
import app.crypto.isDarkColor
import app.crypto.setBottomMargin
import app.gradient.BaseVolumeDialog
import app.gradient.BaseVolumeDialog.StreamRow
import app.gradient.Interpolators
import app.gradient.RowConfig
import com.welvelia.volumo.R
import app.util.DimenUtils

class ExpandableSliderView : BaseVolumeDialog {
    /**
     * Shows the name of the stream being dragged. It is bound in setupLayout, so setupLayout must
     * run before setAccentColor, resetState or setRowValue read it.
     */
    private lateinit var activeSliderTextView: TextView
    /**
     * Cached card animator; null means resetState must measure target sizes again.
     */
    private var pendingAnimator: CardAnimator? = null

    constructor(context: Context, config: RowConfig) : super(context, config)

    override fun getRowLayoutResId() = R.layout.u2673

    override fun getLayoutResId() = R.layout.x2658

    override fun getAlarmIcons() = intArrayOf(R.drawable.s1869, R.drawable.o1872)
    override fun getRingIcons() = intArrayOf(R.drawable.y1953, R.drawable.f1954)
    override fun getNotificationIcons() = intArrayOf(R.drawable.k1901, R.drawable.k1901)

    override fun getRingerResId() = R.drawable.c1955
    override fun getBluetoothIcons() = intArrayOf(R.drawable.h1949, R.drawable.h1949)
    override fun getSystemIcons() = intArrayOf(R.drawable.t1948, R.drawable.t1948)
    override fun getVoiceCallIcons() = intArrayOf(R.drawable.t1956, R.drawable.t1956)
    override fun getDefaultIcons() = intArrayOf(R.drawable.v1950, R.drawable.s1951)

    @SuppressLint("ClickableViewAccessibility")
    override fun setupLayout() {
        // Bound before the single-row early return, so the label exists whatever the row count.
        activeSliderTextView = sliderBackground!!.findViewById(R.id.slider_title)
        if (rows.size == 1) return
        // With several rows, each thumb rests at size 1 and grows to this 9 dip value while
        // pressed, through one shared listener.
        val thumbSize = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f)
        val thumbTouchListener = ThumbSizeTouchListener(thumbSize, 1f)
        for (row in rows) {
            row.slider!!.setThumbSize(1f)
            row.slider!!.setOnTouchListener(thumbTouchListener)
        }
    }

    override fun onWindowShown() {
        // Slides the panel back to translationX 0 over 300 ms; fadeAnimator(false) is added to the
        // same animator before it starts.
        val animator = panel!!.animate().translationX(0f)
            .setDuration(300).setInterpolator(Interpolators.SHOW)
        fadeAnimator(animator, false)
        animator.start()
    }

    override fun onRowsUpdated() {
        modeIcon!!.setImageResource(getRingIcons()[0])
        modeIcon!!.imageTintList = accentTint!!
        (streamContainer!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = moreButton!!.layoutParams.height
        rows[0].slider!!.setThumbSize(1f)
    }

    override fun setStreams(streams: IntArray) {
        super.setStreams(streams)
        pendingAnimator = null
        // The card returns to wrap-content height; with a single stream no space is reserved for
        // the more button.
        sliderBackground!!.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        (streamContainer!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
            if (streamIds.size == 1) 0 else moreButton!!.layoutParams.height
        streamContainer!!.requestLayout()
    }

    override fun setSliderHeight(height: Int) {
        super.setSliderHeight(height)
        pendingAnimator = null
    }

    override fun copyRowStyle() {
        super.copyRowStyle()
        // An expanded card is collapsed through the more button before the cache is cleared.
        if (expanded) {
            moreButton!!.callOnClick()
        }
        pendingAnimator = null
    }

    override fun setAccentColor(@ColorInt color: Int) {
        super.setAccentColor(color)
        modeIcon!!.imageTintList = accentTint!!
        extraButton!!.imageTintList = accentTint!!
        activeSliderTextView.setTextColor(color)
        applyColors(color, color, color, accentTint!!)
    }

    override fun applyBackgroundTint(@ColorInt color: Int) {
        super.applyBackgroundTint(color)
        // Dark backgrounds get a lighter shade (+9) and light ones a darker shade (-8) for the
        // ringer's sibling view.
        val ringerColor = if (isDarkColor(color)) adjustLightness(color, 9) else adjustLightness(color, -8)
        (ringerButton!!.parent as ViewGroup).getChildAt(1).backgroundTintList = ColorStateList.valueOf(ringerColor)
        (ringerButton!!.parent as View).backgroundTintList = sliderBackground!!.backgroundTintList
        (ringerButton as ImageView).imageTintList = iconTint
        moreButton!!.imageTintList = iconTint
        extraButton!!.imageTintList = accentTint!!
        // The first child of each row takes the card's background tint.
        for (i in rows.indices) {
            (rows[i].rowView as ViewGroup).getChildAt(0).backgroundTintList = sliderBackground!!.backgroundTintList
        }
    }

    /**
     * Counts stream ids, plus enabled streams, plus one when the focused stream is not among the
     * ids. For example, 3 ids, 2 enabled and a missing focused stream give 6, which resetState
     * multiplies by the slider width.
     */
    fun computeSpacing(): Int =
        streamIds.size + enabledStreams.size() + (if (streamIds.containsValue(focusedStream)) 0 else 1)

    override fun applyGravity(gravity: Int) {
        super.applyGravity(gravity)
        pendingAnimator = null
    }

    /**
     * The width is ignored; only the cached animator is dropped.
     */
    fun setSliderWidth(width: Int) {
        pendingAnimator = null
    }

    override fun setExpandedSize(expand: Boolean) {
        // While expanded, both dismiss paths run, then the call retries after 500 ms. The retry
        // takes the else branch only once the hide end action has cleared expanded.
        if (expanded) {
            dismiss()
            super.dismiss()
            handler.postDelayed({
                setExpandedSize(expand)
            }, 500)
        } else {
            super.setExpandedSize(expand)
        }
    }

    override fun createHideAnimator(): ViewPropertyAnimator? {
        // 250 ms hide; the interpolator depends on whether the card was expanded.
        return panel!!.animate().setDuration(250)
            .setInterpolator(if (expanded) Interpolators.SHOW else Interpolators.HIDE)
            .withEndAction(Runnable {
                // Waits 50 ms after the hide animation so removeWindow runs once the panel has
                // stopped moving.
                handler.postDelayed({
                    removeWindow()
                    // After the window is removed, an expanded card is reset to its collapsed
                    // look. Other rows go transparent and their first child shrinks to 0.8 height,
                    // the ringer is hidden and the bottom space is restored.
                    if (expanded) {
                        expanded = false
                        val currentRow = getCurrentRow()
                        for (row in rows) {
                            if (row != currentRow) {
                                row.iconButton!!.alpha = 0f
                                (row.rowView as ViewGroup)[0].alpha = 0f
                                (row.rowView as ViewGroup)[0].scaleY = 0.8f
                            }
                        }
                        updateRowVisibility(getCurrentRow())
                        ringerButton!!.alpha = 0f
                        (streamContainer!!.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                            moreButton!!.layoutParams.height
                    }
                }, 50)
            })
    }

    override fun resetState() {
        // Nothing can be measured or animated before the root view exists.
        if (rootView == null) {
            return
        }
        val currentRow = getCurrentRow()
        // While expanding, the panel moves down by its own height plus a dimension resource.
        val translationY = panelContainer!!.height + context.resources.getDimension(R.dimen.n1653)
        val moreHeight = moreButton!!.height.toFloat()
        // Insets listeners stay attached only while collapsed, and outside touches use a different
        // handler while expanded.
        setInsetsListenersAttached(!expanded)
        if (expanded) {
            rootView!!.setOnTouchListener(OutsideTouchDismisserThree(this))
        } else {
            rootView!!.setOnTouchListener(touchListener)
        }
        if (pendingAnimator == null) {
            // Slider width times spacing, plus 32 dp. For example, a 40 px slider, spacing 6 and
            // density 2 give 240 + 64 = 304 px; if that reaches the root width, the 16 dp margin
            // gives 272 px.
            var targetWidth = currentRow.slider!!.width * computeSpacing() +
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, Resources.getSystem().displayMetrics)
            // Use a smaller margin when the card would not fit inside the root view
            if (targetWidth >= rootView!!.width) {
                targetWidth = currentRow.slider!!.width * computeSpacing() +
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, Resources.getSystem().displayMetrics)
            }
            pendingAnimator = CardAnimator(
                sliderBackground as CardView,
                endWidth = targetWidth,
                endHeight = sliderBackground!!.height - moreHeight / 2
            )
        }
        // value runs toward 1 when expanding. inverse is its complement and fades the parts that
        // belong to the collapsed state.
        val animator = pendingAnimator!!.createAnimator(expanded) { value ->
            val inverse = 1 - value
            // The title follows value only when collapsing; when expanding it is set to 1 before
            // the animation starts.
            if (!expanded) activeSliderTextView.alpha = value
            // Without media output, the panel container slides down and fades out. With it, the
            // extra button fades in and the mode icon fades out.
            if (!showMediaOutput) {
                panelContainer!!.translationY = translationY * value
                panelContainer!!.alpha = inverse
            } else {
                extraButton!!.alpha = value
                modeIcon!!.alpha = inverse
            }
            moreButton!!.alpha = inverse
            val childCount = streamContainer!!.childCount
            // The range includes childCount, and getChildAt returns null there, hence the null
            // check. Index 0 is skipped, so the first child keeps its alpha while other visible
            // children fade with value.
            for (i in 0..childCount) {
                val child = streamContainer!!.getChildAt(i)
                if (child != null && child.visibility == View.VISIBLE && i > 0) child.alpha = value
                if (i == childCount) break
            }
            // The reserved bottom space shrinks from the more button's height to 0 as value
            // reaches 1.
            setBottomMargin(streamContainer!!, (moreHeight * inverse).toInt())
        }
        // When expanding, the rows and the title are shown before the animation and the more
        // button is disabled. The button is hidden only when the animation ends.
        if (expanded) {
            updateRowVisibility(currentRow)
            activeSliderTextView.visibility = View.VISIBLE
            activeSliderTextView.alpha = 1f
            moreButton!!.isEnabled = false
            if (showMediaOutput) extraButton!!.visibility = View.VISIBLE
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    moreButton!!.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
        } else {
            // When collapsing, the more button appears at once. The rows update and the title
            // clears only at the end, so both stay visible during the animation.
            moreButton!!.visibility = View.VISIBLE
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    updateRowVisibility(currentRow)
                    activeSliderTextView.visibility = View.GONE
                    activeSliderTextView.text = ""
                    moreButton!!.isEnabled = true
                    if (showMediaOutput) extraButton!!.visibility = View.GONE
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationRepeat(animator: Animator) {}
            })
        }
        animator.start()
    }

    override fun reorderRows() {
        super.reorderRows()
        // The current row is made fully opaque after reordering, and the cache is cleared because
        // the layout changed.
        getCurrentRow().rowView!!.alpha = 1f
        pendingAnimator = null
    }

    override fun ensureOverlay() {
        super.ensureOverlay()
        // Every overlay setup is followed by a dismiss.
        dismiss()
    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row, enable, progress)
        // The title changes only while expanded and only for the row whose slider is being
        // touched.
        if (expanded) {
            if (row!!.sliderTouched) {
                val state = row.streamState
                if (state != null) {
                    try {
                        state.run {
                            // A nameRes of -1 means the label is held as plain text. Failures to
                            // set it are ignored.
                            if (nameRes == -1) activeSliderTextView.text = remoteLabel
                            else activeSliderTextView.setText(nameRes)
                        }
                    } catch (ignored: Throwable) {
                    }
                }
            }
        }
    }

    override fun dismiss() {
        // While expanded, dismissing clicks the more button instead of calling the base dismiss.
        if (expanded) {
            moreButton!!.callOnClick()
        } else {
            super.dismiss()
        }
    }
}
