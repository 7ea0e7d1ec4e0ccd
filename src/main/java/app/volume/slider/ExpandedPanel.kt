/*
 * Turns the base volume dialog into a panel whose status row sits as a card against the top or
 * bottom screen edge and, when expanded, grows into a full list of sliders over a dimmed backdrop.
 * setupLayout sizes the window to the longer screen side, reverses the row order when docked at
 * the bottom, and installs the margins, the dim view and the outside-tap handler. applyStatusRow
 * decides which row acts as the card. resetState drives expanding and collapsing: a CardAnimator
 * animates the card while its callback moves the card's margins and the dim alpha, and the other
 * rows fade with staggered delays. The cutout insets, atBottom, fullWidth and statusBarHeight are
 * shared by these paths, and PanelRunnable reapplies the window size after setExpandedSize.
 */
package app.volume.slider

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.util.MathUtils
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.ColorUtils
import androidx.core.view.get
import app.anim.CardAnimator
import app.anim.SwipeDetector
import app.crypto.adjustLightness
import app.crypto.isDarkColor
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.RowConfig
import app.util.DimenUtils
import com.welvelia.volume.volumedialog.ExpandableIndicator
import com.welvelia.volume.volumedialog.UltraSlider
import com.welvelia.volumo.R
import kotlin.math.abs
import kotlin.math.ceil

@SuppressLint("ClickableViewAccessibility")
class ExpandedPanel(context: Context, config: RowConfig) : BaseVolumeDialog(context, config) {

    /**
     * When true the panel is docked at the bottom edge: rows are added in reverse, statusRowIndex
     * is the last child, and statusBarHeight holds the navigation bar height instead.
     */
    @JvmField var atBottom = false
    /**
     * Height the card spans at its edge, set by updateStatusBarHeight: the status bar height at
     * the top, or the navigation bar height (halved in landscape) at the bottom.
     */
    var statusBarHeight = 0
    /**
     * Longer side of the real display size, so it is the same in either orientation; used as the
     * window height, or as its width in full-width mode.
     */
    var screenHeight = 0
    var hasInsets = false
    /**
     * Side insets of the collapsed card in pixels; when both are zero no cutout was found and
     * updateStatusMargins keeps hasInsets false.
     */
    var leftInset = 0
    var rightInset = 0
    /**
     * Gravity last passed to applyGravity; only its horizontal part is read, to choose which side
     * gets the width of a cutout that touches neither edge.
     */
    var requestedGravity = 0
    var fullWidth = false
    /**
     * Set in setupLayout when the app-visible height already covers the screen minus the status
     * bar; PanelRunnable then leaves the window y alone.
     */
    var navBarHidden = false
    var captionsAvailable = false
    var cardAnimator: CardAnimator? = null
    /**
     * Icon tint for low slider values, derived from the background color in applyBackgroundTint.
     */
    lateinit var mForegroundTint: ColorStateList
    /**
     * White or black icon tint for values above the low threshold, picked by whether the accent
     * color is dark.
     */
    lateinit var mActiveIconTint: ColorStateList
    /**
     * Replaced in setupLayout by the view actually added to the window; resetState animates its
     * alpha.
     */
    var dimView = View(context)
    lateinit var statusRow: StreamRow
    lateinit var statusCardView: CardView

    /**
     * Child index in streamContainer that holds the status row: 0 at the top, and the last index
     * at the bottom, because rows are added in reverse there.
     */
    val statusRowIndex: Int
        get() = if (atBottom) rows.size - 1 else 0

    // Widens the status row's side insets so it does not sit under a display cutout.
    fun addCutoutListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        panel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @SuppressLint("NewApi")
            override fun onGlobalLayout() {
                // Removed on the first callback, so the insets are computed once per call; window
                // insets are only available after layout.
                panel.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val cutout = panel.rootWindowInsets.displayCutout
                if (cutout != null) {
                    // Both sides start at 8dp, and then the cutout width is added to one side.
                    leftInset = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
                    rightInset = leftInset
                    val rect = cutout.boundingRects[0]
                    // E.g. a cutout spanning 0..120 on the left edge gives (120, 0), so leftInset
                    // becomes 8dp + 120; one spanning 960..1080 on a 1080-wide display gives (0,
                    // 120) and widens rightInset.
                    val cutOffset = cutoutOffset(rect, windowManager.defaultDisplay)
                    if (cutOffset != null) {
                        if (cutOffset.first == 0) {
                            rightInset += cutOffset.second
                        } else {
                            leftInset += cutOffset.first
                        }
                    } else {
                        // A cutout touching neither edge widens the side opposite a left gravity
                        // by rect.right; any other gravity widens the left side.
                        if ((requestedGravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                            rightInset += rect.right
                        } else {
                            leftInset += rect.right
                        }
                    }
                    // With fullWidth the card margins and corner radius go to zero; otherwise the
                    // new insets are applied.
                    updateStatusMargins(fullWidth)
                }
            }
        })
    }

    /**
     * Prepares a row that is not the card: hidden, squeezed to 30% width and with no touch
     * listener, so only the card uses statusRowTouchListener. resetState later animates alpha and
     * scaleX back to 1.
     */
    fun setupRow(row: StreamRow, leftMargin: Int) {
        row.slider.setGrowable(true)
        (row.rowView.layoutParams as MarginLayoutParams).leftMargin = leftMargin
        (row.rowView.layoutParams as MarginLayoutParams).rightMargin = leftMargin
        row.rowView.alpha = 0f
        row.rowView.scaleX = 0.3f
        row.slider.setOnTouchListener(null)
    }

    fun updateStatusBarHeight() {
        statusBarHeight = if (!atBottom) {
            statusBarHeight(context.resources)
        } else {
            val resources = context.resources
            val navBarHeightId = resources.getIdentifier(
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    "navigation_bar_height"
                } else {
                    "navigation_bar_height_landscape"
                },
                "dimen",
                "android"
            )
            // A resource id of 0 means the dimension is not defined, so the height falls back to
            // 0.
            if (navBarHeightId > 0) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape uses half the navigation bar height, e.g. 96 px becomes 48.
                    resources.getDimensionPixelSize(navBarHeightId) / 2
                } else {
                    resources.getDimensionPixelSize(navBarHeightId)
                }
            } else 0
        }
        // statusCardView exists only once applyStatusRow has run; before that only the field is
        // updated.
        if (::statusCardView.isInitialized) {
            statusCardView.layoutParams.height = statusBarHeight
        }
    }

    /**
     * Shows or hides everything except the card according to expanded; the extra and captions
     * buttons also need showMediaOutput or captionsAvailable.
     */
    fun updateVisibility() {
        updateRowVisibility(currentRow)
        dimView.visibility = if (expanded) View.VISIBLE else View.GONE
        ringerButton.visibility = if (expanded) View.VISIBLE else View.GONE
        panelContainer.visibility = if (expanded) View.VISIBLE else View.GONE
        extraButton.visibility = if (showMediaOutput && expanded) View.VISIBLE else View.GONE
        captionsButton.visibility = if (captionsAvailable && expanded) View.VISIBLE else View.GONE
        for (row in rows) {
            row.rowView.findViewById<TextView>(R.id.slider_title)
                .visibility = if (expanded) View.VISIBLE else View.GONE
        }
    }

    /**
     * reset receives fullWidth: in full width the card spans edge to edge with square corners,
     * otherwise it is inset by the cutout insets with 10dp corners.
     */
    fun updateStatusMargins(reset: Boolean) {
        // With no insets recorded there is nothing to adjust; hasInsets stays false, so resetState
        // interpolates the side margins from 0.
        if (leftInset == 0 && rightInset == 0) {
            hasInsets = false
            return
        }
        hasInsets = true
        if (reset) {
            (statusRow.rowView.layoutParams as MarginLayoutParams).leftMargin = 0
            (statusRow.rowView.layoutParams as MarginLayoutParams).rightMargin = 0
            statusCardView.radius = 0f
        } else {
            (statusRow.rowView.layoutParams as MarginLayoutParams).leftMargin = leftInset
            (statusRow.rowView.layoutParams as MarginLayoutParams).rightMargin = rightInset
            statusCardView.radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10f,
                Resources.getSystem().displayMetrics
            )
        }
        // The layout params were changed in place, so a new layout pass is needed for them to take
        // effect.
        statusRow.rowView.requestLayout()
    }

    override fun createHideAnimator(): ViewPropertyAnimator {
        val animator = panel.animate().setDuration(250).setInterpolator(
            if (expanded) Interpolators.SHOW else Interpolators.HIDE
        ).withEndAction {
            // The window is removed 50 ms after the animation ends, and expanded is cleared only
            // then, so code that runs during the hide still sees the expanded state.
            handler.postDelayed({
                removeWindow()
                if (expanded) expanded = false
            }, 50)
        }
        animator.withStartAction {
            // Collapses the more indicator as soon as the hide starts.
            if (expanded) (moreButton as ExpandableIndicator).setExpanded(false)
        }
        return animator
    }

    public override fun onWindowShown() {
        // Slides the panel back to translationY 0 over 300 ms.
        val animator = panel.animate().translationY(0f).setDuration(300).setInterpolator(
            Interpolators.SHOW
        )
        fadeAnimator(animator, false)
        animator.start()
    }

    /**
     * Styles the newly added last row like the rows in setupLayout: 16dp side margins, a 24dp gap
     * on its top when docked at the bottom or on its bottom otherwise, and hidden and squeezed
     * until the panel expands.
     */
    override fun copyRowStyle() {
        super.copyRowStyle()
        val row = rows.last()
        val leftMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f).toInt()
        row.slider.setGrowable(true)
        row.slider.growFactor = 1.04f
        if (atBottom) {
            (row.rowView.layoutParams as MarginLayoutParams).topMargin =
                DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f).toInt()
        } else {
            (row.rowView.layoutParams as MarginLayoutParams)
                .bottomMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f).toInt()
        }
        (row.rowView.layoutParams as MarginLayoutParams).leftMargin = leftMargin
        (row.rowView.layoutParams as MarginLayoutParams).rightMargin = leftMargin
        row.rowView.alpha = 0f
        row.rowView.scaleX = 0.3f
    }

    override fun onRowsUpdated() {
        // rows[0] becomes the card, and its icon is tinted white on a dark accent or black on a
        // light one.
        applyStatusRow(rows[0])
        val darkColor = isDarkColor(accentTint.defaultColor)
        mActiveIconTint = if (darkColor) ColorStateList.valueOf(Color.WHITE)
        else ColorStateList.valueOf(Color.BLACK)
        rows[0].iconButton.imageTintList = mActiveIconTint
    }

    override fun setupLayout() {
        windowParams?.let {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getRealSize(size)
            // The longer side is used so the window is tall enough in either orientation, e.g.
            // 1080x2400 gives 2400.
            screenHeight = size.y
            if (screenHeight < size.x) {
                screenHeight = size.x
            }
            // Lets the window extend outside the screen, so its height can cover the system bars.
            it.flags = it.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            it.height = screenHeight
            if (atBottom) {
                val usableHeight = screenHeight - statusBarHeight(context.resources)
                val appSize = Point()
                windowManager.defaultDisplay.getSize(appSize)
                val displaySize = if (appSize.y < appSize.x) appSize.x else appSize.y
                // getSize gives the app-usable area. E.g. 2400 real minus 63 status bar is 2337;
                // if the app height is 2274, a navigation bar takes space and the window is lifted
                // by that bar's height.
                if (usableHeight > displaySize) {
                    val resources = context.resources
                    val navBarHeightId = resources.getIdentifier(
                        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            "navigation_bar_height"
                        } else {
                            "navigation_bar_height_landscape"
                        },
                        "dimen",
                        "android"
                    )
                    it.y = -(if (navBarHeightId > 0) {
                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            resources.getDimensionPixelSize(navBarHeightId) / 2
                        } else {
                            resources.getDimensionPixelSize(navBarHeightId)
                        }
                    } else 0)
                } else {
                    // Otherwise there is no visible navigation bar to lift the window above.
                    navBarHidden = true
                }
                // Reversed order puts rows[0] last, next to the bottom edge, which matches
                // statusRowIndex.
                streamContainer.removeAllViews()
                for (i in rows.indices.reversed()) {
                    streamContainer.addView(rows[i].rowView)
                }
                // Move the slider container in front of its sibling when docked at the bottom.
                val firstChild = (panel as ViewGroup)[0] as ViewGroup
                val seekBarContainer = firstChild[1]
                firstChild.removeViewAt(1)
                firstChild.addView(seekBarContainer, 0)
            }
        }
        // A single row only becomes horizontal. None of the margins or tap handling below are
        // set up, and the dim view stays out of the window.
        if (rows.size == 1) {
            rows[0].slider.setHorizontal(true)
            return
        }
        // Cutout insets are only gathered when docked at the top.
        if (!atBottom) addCutoutListener()
        val leftMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f).toInt()
        val verticalMargin = DimenUtils.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            24f
        ).toInt()
        for (row in rows) {
            row.slider.setHorizontal(true)
            row.slider.growFactor = 1.04f
            if (atBottom) {
                (row.rowView.layoutParams as MarginLayoutParams).topMargin = verticalMargin
            } else {
                (row.rowView
                    .layoutParams as MarginLayoutParams).bottomMargin = verticalMargin
            }
            setupRow(row, leftMargin)
        }
        dimView = View(context)
        dimView.visibility = View.GONE
        dimView.alpha = 0f
        // Black with alpha 0x61, placed at index 0 behind the panel and filling the root. Its
        // alpha is driven by the card animation.
        dimView.setBackgroundColor(0x61000000)
        (rootView as ViewGroup).addView(dimView, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // A tap outside the status row collapses the expanded panel and then dismisses it.
        streamContainer.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only the first touch of a gesture while expanded is looked at; everything else
                // passes through.
                if (!expanded || event.action != MotionEvent.ACTION_DOWN) {
                    return false
                }
                // At the top, only a tap above statusBarHeight collapses, e.g. with 63 a tap at y
                // 40 collapses and one at y 300 passes through. At the bottom, only a tap below
                // the card's bottom edge collapses, and only while streamContainer has no left
                // padding.
                if ((!atBottom || streamContainer.paddingLeft != 0 ||
                            event.y <= statusRow.rowView.bottom) &&
                    (atBottom || event.y >= statusBarHeight)
                ) {
                    return false
                }
                moreButton.callOnClick()
                // The dismiss waits 400 ms after the more button is clicked; super.dismiss
                // bypasses this class's override, which while expanded would only click the more
                // button.
                handler.postDelayed({ super@ExpandedPanel.dismiss() }, 400)
                return true
            }
        })
    }

    override fun reorderRows() {
        // Only runs while collapsed; while expanded the row order is left as it is.
        if (expanded) return
        val activeRow = currentRow
        // For music, rows that were moved out earlier are put back at their layout positions one
        // at a time until the music row reaches statusRowIndex; any other stream's row is moved
        // straight into that slot.
        if (activeRow.streamId == AudioManager.STREAM_MUSIC) {
            var child = streamContainer.getChildAt(statusRowIndex)
            while (child != activeRow.rowView) {
                streamContainer.removeView(child)
                for (j in rows.indices) {
                    if (rows[j].rowView == child) {
                        // At the bottom, positions are mirrored: e.g. with 4 rows, rows[1] goes to
                        // child index 2.
                        val index = if (atBottom) rows.size - 1 - j else j
                        streamContainer.addView(child, index)
                    }
                }
                child = streamContainer.getChildAt(statusRowIndex)
            }
        } else {
            streamContainer.removeView(activeRow.rowView)
            streamContainer.addView(activeRow.rowView, statusRowIndex)
        }
        // The outgoing card is restyled as a list row, and its frame gets the 12dp radius, a
        // matching elevation and the status_card_size height before applyStatusRow moves the card
        // role to activeRow.
        if (::statusRow.isInitialized) {
            setupRow(statusRow, DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f).toInt())
            statusCardView.radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                12f,
                Resources.getSystem().displayMetrics
            )
            statusCardView.elevation = statusCardView.radius
            statusCardView
                .layoutParams.height =
                context.resources.getDimension(R.dimen.status_card_size).toInt()
        }
        applyStatusRow(activeRow)
        // The animator was built on the old card view, so it is dropped, and resetState creates
        // one for the new card.
        cardAnimator = null
    }

    override fun ensureOverlay() {
        super.ensureOverlay()
        // Every overlay request also dismisses the panel, which while expanded only clicks the
        // more button.
        dismiss()
    }

    override fun addOverlayView(overlay: View) {
        // At the bottom the overlay is inserted first in the container; at the top it is appended.
        if (atBottom) {
            getContainer()?.addView(overlay, 0)
        } else {
            getContainer()!!.addView(overlay)
        }
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        val darkColor = isDarkColor(color)
        mActiveIconTint = if (darkColor) ColorStateList.valueOf(Color.WHITE)
        else ColorStateList.valueOf(Color.BLACK)
        applyColors(accentTint.defaultColor, 0, 0, null)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        val colorLuminance = ColorUtils.calculateLuminance(color)
        // Very dark backgrounds get a lighter foreground: luminance below 0.025 passes 70 to
        // adjustLightness, below 0.1 passes 46, and anything else passes -50.
        mForegroundTint = ColorStateList.valueOf(
            if (colorLuminance < 0.025f) {
                adjustLightness(color, 70)
            } else if (colorLuminance < 0.1f) {
                adjustLightness(color, 46)
            } else {
                adjustLightness(color, -50)
            }
        )
        (ringerButton as ImageView).imageTintList = iconTint
        modeIcon.imageTintList = iconTint
        ringerButton.backgroundTintList = sliderBackground.backgroundTintList
        panelContainer.backgroundTintList = sliderBackground.backgroundTintList
        applyColors(0, color, 0, null)
    }

    override fun alignCaptionsMargin(params: MarginLayoutParams) {
        if (atBottom) {
            params.bottomMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f).toInt()
        } else {
            params.topMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f).toInt()
        }
    }

    override fun applyGravity(gravity: Int) {
        // The requested gravity is only kept for choosing the cutout side; the window itself is
        // always centred horizontally on the top or bottom edge.
        requestedGravity = gravity
        // Recomputes the insets for the new gravity if a cutout was found before.
        if (hasInsets) addCutoutListener()
        super.applyGravity((if (!atBottom) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL)
    }

    override fun resetState() {
        // Without rows there is no card to animate.
        if (rows.isEmpty()) return
        // Built lazily on the current statusCardView; reorderRows and setExpandedSize clear it, so
        // a new card or size gets a new animator.
        if (cardAnimator == null) {
            cardAnimator = CardAnimator(
                statusCardView,
                endHeight = context.resources.getDimension(R.dimen.status_card_size),
                endRadius = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f),
                endElevation = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f),
                interpolator = Interpolators.SHOW
            )
        }
        statusRow.slider.setGrowable(expanded)
        // While expanded, root touches go to OutsideTouchDismisser; once collapsed, the base
        // touchListener is restored.
        setInsetsListenersAttached(!expanded)
        if (expanded) {
            rootView.setOnTouchListener(OutsideTouchDismisser(this))
        } else {
            rootView.setOnTouchListener(touchListener)
        }
        val frame = statusRow.rowView.layoutParams as MarginLayoutParams
        // Without cutout insets, or in full width, the side margins interpolate from 0; otherwise
        // they interpolate from leftInset and rightInset.
        val nullInsets = !hasInsets || fullWidth
        val maxSize = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val anim = cardAnimator!!.createAnimator(expanded) { value ->
            if (atBottom) {
                // At value 1 the card is pushed off its edge by statusBarHeight plus 16dp, e.g. 63
                // + 42 = 105 px, and its side margins reach 16dp; at 0 it touches the edge.
                frame.bottomMargin = ((statusBarHeight + maxSize) * value).toInt()
            } else {
                frame.topMargin = ((statusBarHeight + maxSize) * value).toInt()
            }
            if (nullInsets) {
                val margin = MathUtils.lerp(0f, maxSize, value).toInt()
                frame.leftMargin = margin
                frame.rightMargin = margin
            } else {
                frame.leftMargin = MathUtils.lerp(
                    leftInset.toFloat(),
                    maxSize,
                    value
                ).toInt()
                frame.rightMargin = MathUtils.lerp(
                    rightInset.toFloat(),
                    maxSize,
                    value
                ).toInt()
            }
            dimView.alpha = value
        }
        // Rows other than the card fade in 30 ms apart in list order, and then the panel
        // container, ringer, extra and captions buttons follow: e.g. with 3 visible rows the
        // delays are 0, 30, 60, then 120, 150, 180 and 180.
        if (expanded) {
            updateVisibility()
            var i = 0
            for (row in rows) {
                if (row != statusRow && row.rowView.visibility == View.VISIBLE) {
                    val delay = (i * 30).toLong()
                    row.iconButton.animate().alpha(1f).startDelay = delay
                    row.rowView.animate().alpha(1f).scaleX(1f).setDuration(150).startDelay =
                        delay
                    i++
                }
            }
            panelContainer.animate().alpha(1f).startDelay = ((i + 1) * 30).toLong()
            ringerButton.animate().alpha(1f).startDelay = ((i + 2) * 30).toLong()
            if (showMediaOutput) {
                extraButton.animate().alpha(1f).startDelay = ((i + 3) * 30).toLong()
            }
            captionsButton.animate().alpha(1f).startDelay = ((i + 3) * 30).toLong()
        } else {
            // Collapsing fades the buttons first, then the rows in reverse order starting at 60
            // ms, and the card animation waits 280 ms so it runs after them.
            panelContainer.animate().alpha(0f).setDuration(200).startDelay = 30
            ringerButton.animate().alpha(0f).setDuration(200).startDelay = 0
            if (showMediaOutput) {
                extraButton.animate().alpha(0f).setDuration(200).startDelay = 0
            }
            captionsButton.animate().alpha(0f).setDuration(200).startDelay = 0
            var i = 0
            for (j in rows.indices.reversed()) {
                val row = rows[j]
                if (row != statusRow && row.rowView.visibility == View.VISIBLE) {
                    val delay = ((i + 2) * 30).toLong()
                    row.iconButton.animate().alpha(0f).startDelay = delay
                    row.rowView.animate().alpha(0f).scaleX(0.3f).setDuration(200).startDelay =
                        delay
                    i++
                }
            }
            // updateVisibility, which hides the rows and the dim view, runs when the animation on
            // otherRow's view ends rather than right away.
            otherRow.rowView.animate().withEndAction {
                updateVisibility()
            }
            anim.startDelay = 280
        }
        anim.start()
    }

    override fun setSliderHeight(newHeight: Int) {

    }

    override fun setOffset(offset: Int) {

    }

    override fun setExpandedSize(value: Boolean) {
        fullWidth = value
        // While expanded, the panel collapses and dismisses, and 300 ms later setExpandedSize runs
        // again through PanelRunnable mode 0, this time collapsed.
        if (expanded) {
            expanded = false
            resetState()
            handler.postDelayed(PanelRunnable(0, this, value), 300)
            super.dismiss()
        } else if (windowAdded) {
            super.dismiss()
        }
        updateStatusBarHeight()
        if (!atBottom) updateStatusMargins(fullWidth)
        // The card size changed, so the animator is rebuilt on the next resetState.
        cardAnimator = null
        // The window resize is posted as PanelRunnable mode 1, so it runs after the dismiss and
        // inset updates above.
        sliderBackground.post(PanelRunnable(1, this, value))
    }

    override fun setStreams(streams: IntArray) {
        super.setStreams(streams)
        moreButton.visibility = View.GONE
    }

    override fun setCaptionsVisible(visible: Boolean) {
        super.setCaptionsVisible(visible)
        captionsAvailable = visible
        // Stays hidden here; updateVisibility shows it only while expanded and when
        // captionsAvailable is set.
        captionsButton.visibility = View.GONE
    }

    override fun dismiss() {
        // While expanded, the more button is clicked instead and the window stays.
        if (expanded) {
            moreButton.callOnClick()
            return
        }
        super.dismiss()
    }

    /**
     * Makes row the collapsed card: full opacity and width, no side margins, not growable, square
     * corners with 6dp elevation, then sized to statusBarHeight and inset according to fullWidth.
     * Only the card gets statusRowTouchListener; setupRow clears it when the row leaves the card
     * slot.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun applyStatusRow(row: StreamRow) {
        statusRow = row
        row.slider.setGrowable(false)
        (row.rowView.layoutParams as MarginLayoutParams).leftMargin = 0
        (row.rowView.layoutParams as MarginLayoutParams).rightMargin = 0
        row.rowView.alpha = 1f
        row.rowView.scaleX = 1f
        statusCardView = row.rowView.findViewById(R.id.volume_row_slider_frame)
        statusCardView.radius = 0f
        statusCardView.elevation = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            6f,
            Resources.getSystem().displayMetrics
        )
        updateStatusBarHeight()
        updateStatusMargins(fullWidth)
        row.slider.setOnTouchListener(statusRowTouchListener)
    }

    override fun bindRow(row: StreamRow?) {
        super.bindRow(row)
        row!!.streamState?.let { state ->
            try {
                val titleText = row.rowView.findViewById<TextView>(R.id.slider_title)
                // A nameRes of -1 means the remote label is used. Any failure leaves the title
                // unchanged.
                if (state.nameRes == -1) {
                    titleText.text = state.remoteLabel
                } else {
                    titleText.setText(state.nameRes)
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row, enable, progress)
        row!!.slider.isEnabled = true
        // E.g. progress 0 of max 100 gives 0 and keeps mForegroundTint, while progress 1 gives 1.0
        // and switches to mActiveIconTint.
        val progressFraction = (progress * 100).toFloat() / row.slider.max
        val targetTint = if (progressFraction <= 0.12f) {
            mForegroundTint
        } else {
            mActiveIconTint
        }
        // The identity check skips resetting a tint that is already in place.
        if (targetTint !== row.iconButton.imageTintList) {
            row.iconButton.imageTintList = targetTint
        }
    }

    // Lets a vertical swipe on the collapsed status row expand the panel, while a
    // horizontal drag is handed over to the slider.
    val statusRowTouchListener: View.OnTouchListener = object : View.OnTouchListener {
        private var startX = 0f
        private var allowSwipe = true
        private val swipeDetector = SwipeDetector(
            context,
            object : SwipeDetector.OnSwipeListener {
                // Only vertical swipes while not hiding expand the panel: pending message 2 is
                // dropped, then resetState plays the expand animation.
                override fun onSwipe(vertical: Boolean) {
                    if (vertical && !hiding) {
                        expanded = true
                        handler.removeMessages(2)
                        resetState()
                        animateOverlay()
                    }
                }
            }
        )
        // Twice the system slop, e.g. a 24 px slop needs 48 px of horizontal travel before the
        // slider takes over.
        private val touchSlop: Int =
            ViewConfiguration.get(context).scaledTouchSlop * 2

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (expanded) return false
            if (event.action != MotionEvent.ACTION_UP) {
                // After a drag was handed to the slider, the rest of the gesture skips the swipe
                // detector until ACTION_UP resets allowSwipe.
                if (!allowSwipe) return false
                if (event.action == MotionEvent.ACTION_DOWN) {
                    startX = event.x
                    if ((v as UltraSlider).isTouchHelperEnabled) {
                        v.touchHelper!!.handleTouch(event)
                    }
                } else if (event.action == MotionEvent.ACTION_MOVE) {
                    // Only horizontal travel inside the slider's vertical bounds counts; the
                    // tracker is then cleared so no swipe fires, tracking starts on the slider's
                    // listener, and returning false leaves the move to the slider.
                    if (abs(startX - event.x) >= touchSlop &&
                        event.y <= v.bottom &&
                        event.y >= v.top
                    ) {
                        allowSwipe = false
                        swipeDetector.velocityTracker?.clear()
                        val slider = v as UltraSlider
                        (slider.onChangeListener as RowSliderListener).onStartTrackingTouch(slider)
                        return false
                    }
                }
                swipeDetector.onTouchEvent(event)
                // Consuming DOWN and the early moves keeps the gesture here rather than in the
                // slider.
                return true
            }
            allowSwipe = true
            return swipeDetector.onTouchEvent(event)
        }
    }

    override fun getSystemIcons() = intArrayOf(
        R.drawable.q_eco_teen,
        R.drawable.t_fl_medium_red
    )

    override fun getBluetoothIcons() = intArrayOf(
        R.drawable.s_new_ui,
        R.drawable.u_mono_dumb_v3
    )

    override fun getRingIcons() = intArrayOf(
        R.drawable.ic_ring,
        R.drawable.ic_ring_muted
    )

    override fun getAlarmIcons() = intArrayOf(
        R.drawable.ic_alarm,
        R.drawable.ic_alarm_muted
    )

    override fun getNotificationIcons() = intArrayOf(
        R.drawable.ic_notification,
        R.drawable.ic_notification_muted
    )

    override fun setWaves(enabled: Boolean) {
        super.setWaves(enabled)
        if (enabled) {
            waveManager.waveEnabled = true
        }
    }

    override fun getRowLayoutResId() = R.layout.expanded_panel_row

    override fun getLayoutResId() = R.layout.expanded_panel

    override fun getDefaultIcons() = intArrayOf(
        R.drawable.ic_music_note,
        R.drawable.ic_volume_ringer
    )

    override fun getVoiceCallIcons() = intArrayOf(
        R.drawable.ic_print,
        R.drawable.ic_print
    )

    override fun getRingerResId() = R.drawable.x_fl_minimal

    /**
     * First child of the panel root, or null when the panel is null.
     */
    override fun getContainer() = (panel as ViewGroup?)?.get(0) as ViewGroup?

    companion object {
        // Same longer-side rule as setupLayout, e.g. 1080x2400 gives 2400.
        fun sizeFromDisplay(display: Display): Int {
            val point = Point()
            display.getRealSize(point)
            var longerSide = point.y
            if (longerSide < point.x) longerSide = point.x
            return longerSide
        }

        fun statusBarHeight(resources: Resources): Int {
            val statusBarHeightId = resources.getIdentifier(
                "android:dimen/status_bar_height",
                null,
                null
            )
            // Falls back to 24dp (25dp before M), rounded up, e.g. 24 × 2.75 density gives 66.
            return if (statusBarHeightId > 0) {
                resources.getDimensionPixelOffset(statusBarHeightId)
            } else {
                ceil(
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 24 else 25) *
                            resources.displayMetrics.density
                ).toInt()
            }
        }

        // Extra (left, right) inset for a cutout touching a screen edge, or null when it touches neither.
        private fun cutoutOffset(rect: Rect, display: Display): Pair<Int, Int>? {
            if (rect.left <= 0) {
                return Pair(rect.right, 0)
            }
            val point = Point()
            display.getRealSize(point)
            return if (rect.right >= point.x) Pair(0, point.x - rect.left) else null
        }
    }
}
