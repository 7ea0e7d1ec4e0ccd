/*
 * Runs a volume panel of vertical sliders in two states: a collapsed one showing only the current
 * row's slider, which narrows to a thin bar when its value changes without a touch and widens
 * again on touch, and an expanded one, entered from a swipe on a slider, that fades in the other
 * rows and the ringer, settings, media-output and captions controls. setupLayout wires the views
 * and must run before anything that reads settingsParent, iosDimView or statusRow. Show and hide
 * run on showHideAnimator, and setNarrowed can interrupt a running hide through cancelingAnimation
 * and pendingRefresh so the window stays up. A full-screen dim view behind the panel fades in
 * while a slider title is shown or the panel is expanded.
 */
package app.volume.slider

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.MathUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.anim.SwipeDetector
import app.crypto.adjustLightness
import app.crypto.createLazy
import app.crypto.getBooleanPref
import app.crypto.isDarkColor
import app.crypto.lastElement
import app.crypto.singletonListOf
import app.gradient.BaseVolumeDialog
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import app.util.DimenUtils
import com.welvelia.volume.volumedialog.ExpandableIndicator
import com.welvelia.volume.volumedialog.UltraSlider
import com.welvelia.volumo.R
import kotlin.math.abs
import kotlin.math.min

internal class IosVolumeRows(context: Context, rowData: RowConfig) : BaseVolumeDialog(context, rowData) {
    /**
     * Touch handling for every slider once setupLayout has run with more than one row.
     */
    private val sliderTouchListener = object : View.OnTouchListener {
        // Receives every event this listener does not hand off to the slider; a swipe reported
        // with isUp false switches to the expanded panel.
        private val swipe = SwipeDetector(context,
            object : SwipeDetector.OnSwipeListener {
                override fun onSwipe(isUp: Boolean) {
                    // Ignored while hiding; otherwise expanded is set before resetState so it
                    // animates toward the expanded layout, and pending handler messages of what 2
                    // are dropped first.
                    if (!isUp && !hiding) {
                        expanded = true
                        handler.removeMessages(2)
                        resetState()
                        animateOverlay()
                    }
                }
            })
        // Twice the platform slop, e.g. a scaled slop of 16px needs a 32px vertical move before
        // the slider takes over the gesture.
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop * 2
        // Cleared once the slider takes over a gesture so later moves go straight to it; ACTION_UP
        // sets it back.
        private var swipeEnabled = true
        // Y of the last ACTION_DOWN, compared with each move for the slop test.
        private var downY = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // While the slider is narrowed to its 8dp form, a touch restores the 50dp width;
            // touchWidened makes the slider narrow again when the finger lifts.
            if (narrowed) {
                touchWidened = true
                setNarrowed(false, true)
                val rowView = v.parent.parent as View
                setTitleVisible(rowView, true)
            } else if (event.action == MotionEvent.ACTION_DOWN) {
                touchWidened = false
                val rowView = v.parent.parent as View
                setTitleVisible(rowView, true)
            } else if (event.action == MotionEvent.ACTION_UP) {
                val rowView = v.parent.parent as View
                setTitleVisible(rowView, false)
                if (touchWidened) {
                    setNarrowed(true, true)
                }
            }
            // In the expanded panel swipes are off and the slider handles every event itself.
            if (expanded) {
                return false
            }
            if (event.action != MotionEvent.ACTION_UP) {
                // After the hand-off, the rest of the gesture returns false here and stays with
                // the slider.
                if (!swipeEnabled) {
                    return false
                }
                if (event.action == MotionEvent.ACTION_DOWN) {
                    downY = event.y
                    (v as UltraSlider).setTouchActive(true)
                    // The accessibility touch helper gets the down event too when it is enabled.
                    if (v.isTouchHelperEnabled) {
                        v.touchHelper!!.handleTouch(event)
                    }
                } else if (event.action == MotionEvent.ACTION_MOVE && abs(downY - event.y) >= touchSlop && event.x >= v.x && event.x <= v.right) {
                    swipeEnabled = false
                    swipe.velocityTracker?.clear()
                    val slider = v as UltraSlider
                    (slider.onChangeListener as RowSliderListener).onStartTrackingTouch(slider)
                    return false
                }
                // Until then the detector sees the events, and returning true keeps the gesture
                // with this listener.
                swipe.onTouchEvent(event)
                return true
            }
            // Up ends the gesture: swipes are re-armed, and the detector's result for the up event
            // becomes the return value.
            swipeEnabled = true
            (v as UltraSlider).setTouchActive(false)
            return swipe.onTouchEvent(event)
        }
    }

    /**
     * -1 can never equal progress * 100, so the first value from setRowValue is never treated as
     * unchanged.
     */
    private var lastProgress = -1
    /**
     * Alpha that rows and controls take when fully shown; setPanelAlpha caps it at 0.9.
     */
    private var collapsedAlpha = 0.9f
    /**
     * Read from the ios_expand preference in setupLayout; gates moreButton's visibility, its
     * expand state and its fades in setNarrowed.
     */
    var expandEnabled = false
    override fun getRowLayoutResId() = R.layout.i2664
    override fun getLayoutResId() = R.layout.z2650
    private lateinit var settingsParent: View
    private lateinit var settingsText: TextView
    private lateinit var ringerText: TextView
    override fun getContainer(): ViewGroup {
        return sliderBackground as ViewGroup
    }

    override fun setPanelAlpha(panelAlpha: Int) {
        // panelAlpha runs 0 to 255: 255 gives 1.0, capped to 0.9; 128 gives about 0.5.
        collapsedAlpha = min(panelAlpha / 255.0f, 0.9f)
        // Rows hidden at alpha 0 stay hidden.
        rows.forEach { (it.slider.parent as View).run { if (alpha != 0f) alpha = collapsedAlpha } }
        panelContainer.alpha = collapsedAlpha
        settingsParent.alpha = collapsedAlpha
        extraButton.alpha = collapsedAlpha
        captionsButton.alpha = collapsedAlpha
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.j1860, R.drawable.e1864)
    }

    override fun getNotificationIcons(): IntArray {
        return intArrayOf(R.drawable.y1897, R.drawable.t1898)
    }

    override fun getRingIcons(): IntArray {
        return intArrayOf(R.drawable.c1883, R.drawable.i1887)
    }

    override fun getSystemIcons(): IntArray {
        return intArrayOf(R.drawable.t1844, R.drawable.t1844)
    }

    override fun getAlarmIcons(): IntArray {
        return intArrayOf(R.drawable.n1871, R.drawable.d1873)
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(R.drawable.j1857, R.drawable.j1858)
    }

    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.e1903, R.drawable.e1903)
    }

    override fun getRingerResId(): Int {
        return R.drawable.i1894
    }

    override fun getDefaultOffset(): Int {
        return DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f).toInt()
    }

    /**
     * One reused Rect; onWindowShown resizes it to the status slider and passes the list.
     */
    private val exclusionRects = singletonListOf(Rect())
    // Reflective handle to View.setSystemGestureExclusionRects
    @SuppressLint("PrivateApi")
    private val exclusionRectsMethod = createLazy(LazyThreadSafetyMode.NONE) {
        View::class.java.getDeclaredMethod("setSystemGestureExclusionRects", List::class.java)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupLayout() {
        // Every row gets the wide 50dp form with 18dp corners, and its icon loses its click
        // listener.
        for (row in rows) {
            val outlineClipView = row.slider.parent as OutlineClipView
            outlineClipView.setLockedWidth(DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f).toInt())
            outlineClipView.setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, Resources.getSystem().displayMetrics))
            row.iconButton.setOnClickListener(null)
        }
        settingsParent = ringerButton.parent as View
        settingsText = settingsParent.findViewById(R.id.m2341)
        ringerText = panelContainer.findViewById(R.id.i2311)
        // Read before the single-row return, so moreButton visibility is set either way.
        expandEnabled = getBooleanPref(context, "ios_expand", false)
        moreButton.visibility = if (expandEnabled) View.VISIBLE else View.GONE
        // With one row nothing below runs: no touch listener on the slider, no enlarged window and
        // no dim view.
        if (rows.size == 1) {
            return
        }
        val extraButtonParent = extraButton.parent as View
        val resources = context.resources

        // The resource name depends on orientation; getIdentifier returns 0 when the platform
        // lacks it, which gives a height of 0.
        val navBarHeightId = resources.getIdentifier(
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                     "navigation_bar_height"
                else  "navigation_bar_height_landscape",
                "dimen", "android"
            )
        val navBarHeight = if (navBarHeightId > 0) {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape uses half the value, e.g. 48px becomes 24px.
                resources.getDimensionPixelSize(navBarHeightId) / 2
            } else {
                resources.getDimensionPixelSize(navBarHeightId)
            }
        } else {
            0
        }

        // Bottom padding keeps the row of extra buttons 16dp above the navigation bar.
        extraButtonParent.setPadding(0, 0, 0, navBarHeight + DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f).toInt())
        // Lets the window extend past the screen bounds.
        windowParams.flags = windowParams.flags or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        val point = Point()
        windowManager.defaultDisplay.getRealSize(point)
        val realHeight = point.y
        val realWidth = point.x
        // Height is the display's longer side, e.g. 2340 for a 1080x2340 display in either
        // orientation, so the window still covers the tall side after rotation.
        windowParams.height = if (realHeight < realWidth) realWidth else realHeight

        for (row in rows) {
            // Each row starts hidden at 0.7 scale; reorderRows brings the status row to full size
            // and resetState fades the others in when expanded.
            row.slider.setGrowable(true)
            (row.slider.parent as View).alpha = 0f
            (row.slider.parent as View).scaleX = 0.7f
            (row.slider.parent as View).scaleY = 0.7f
            row.slider.setOnTouchListener(sliderTouchListener)
        }
        // Asks the first row's clip view's ancestors not to intercept its touches.
        rows[0].slider.parent.requestDisallowInterceptTouchEvent(true)
        // Full-screen translucent black layer, starting gone at alpha 0 and added at index 0 so it
        // draws behind the panel; animateDimView shows and hides it.
        iosDimView = View(context)
        iosDimView.visibility = View.GONE
        iosDimView.alpha = 0f
        iosDimView.setBackgroundColor(0x29000000)
        (this.rootView as ViewGroup).addView(iosDimView, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun applyBackgroundTint(color: Int) {
        // One tint for the settings card and the round buttons, also passed on to applyColors.
        val colorStateList = ColorStateList.valueOf(color)
        settingsParent.backgroundTintList = colorStateList
        extraButton.backgroundTintList = colorStateList
        captionsButton.backgroundTintList = colorStateList
        moreButton.backgroundTintList = colorStateList
        applyColors(0, colorStateList.defaultColor, 0, null)
    }

    override fun applyGravity(gravity: Int) {
        super.applyGravity(gravity)
        // The window is pinned to the top whatever gravity says; the horizontal part only chooses
        // the layout direction below.
        windowParams.gravity = Gravity.TOP
        var layoutDirection = View.LAYOUT_DIRECTION_LTR
        // Passed to every row's clip view; false only for left gravity.
        var dummyRtl = true
        // Right or center gravity both lay the rows out right to left.
        val horizontalGravity = this.gravity and Gravity.HORIZONTAL_GRAVITY_MASK
        // Left gives LTR and a -90 degree moreButton; any other horizontal gravity gives RTL and
        // 90 degrees.
        if (horizontalGravity == Gravity.LEFT) {
            moreButton.rotation = -90f
            dummyRtl = false
        } else {
            moreButton.rotation = 90f
            layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
        sliderBackground.layoutDirection = layoutDirection
        (extraButton.parent as View).layoutDirection = layoutDirection
        for (row in rows) {
            row.rowView.layoutDirection = layoutDirection
            (row.slider.parent as OutlineClipView).setDummyRtl(dummyRtl)
        }
    }

    override fun alignCaptionsMargin(marginLayoutParams: ViewGroup.MarginLayoutParams) {
        // Captions sit 8dp from the top, whatever margin the base set.
        marginLayoutParams.topMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f).toInt()
    }

    override fun setCaptionsVisible(visible: Boolean) {

        super.setCaptionsVisible(visible)
        // Availability is kept for updateIosLayout, which shows the button only while expanded;
        // here it always starts gone.
        captionsAvailable = visible
        captionsButton.visibility = View.GONE
    }

    override fun resetState() {
        if (expandEnabled) {
            (moreButton as ExpandableIndicator).setExpanded(expanded)
        }
        // Insets listeners are attached only in the collapsed state.
        setInsetsListenersAttached(!expanded)
        if (expanded) {
            rootView.setOnTouchListener(ClickOrDismissTouchListener(this, IntArray(2)))
        } else {
            rootView.setOnTouchListener(touchListener)
        }
        // The slider always returns to its wide form before an expand or collapse animation.
        setNarrowed(false, true)
        // Expanding plays 0 to 1 over 500ms, collapsing 1 to 0 over 350ms.
        val animator = if (expanded) ValueAnimator.ofFloat(0.0f, 1.0f) else ValueAnimator.ofFloat(1.0f, 0.0f)
        animator.addUpdateListener {
            val fraction = it.animatedValue as Float
            // Alpha runs 0 to collapsedAlpha and scale 0.7 to 1: at fraction 0.5 with
            // collapsedAlpha 0.9 that is 0.45 and 0.85.
            val alpha = MathUtils.lerp(0.0f, collapsedAlpha, fraction)
            val scale = MathUtils.lerp(0.7f, 1.0f, fraction)
            panelContainer.alpha = alpha
            panelContainer.scaleX = scale
            panelContainer.scaleY = scale
            settingsParent.alpha = alpha
            settingsParent.scaleX = scale
            settingsParent.scaleY = scale
            // Media-output and captions buttons animate only when they are in use.
            if (showMediaOutput) {
                extraButton.alpha = alpha
                extraButton.scaleX = scale
                extraButton.scaleY = scale
            }
            if (captionsButton.visibility == View.VISIBLE) {
                captionsButton.alpha = alpha
                captionsButton.scaleX = scale
                captionsButton.scaleY = scale
            }
            for (row in rows) {
                // The status row is skipped so it stays visible in the collapsed state.
                if (row != statusRow) {
                    val rowParent = row.slider.parent as View
                    rowParent.alpha = alpha
                    rowParent.scaleX = scale
                    rowParent.scaleY = scale
                }
            }
        }
        animator.interpolator = Interpolators.SHOW
        animator.duration = (if (expanded) 500 else 350).toLong()
        // Expanding applies the layout first so the views are visible while they fade in;
        // collapsing waits for the fade-out to end before updateIosLayout hides them.
        if (expanded) {
            updateIosLayout()
        } else {
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    updateIosLayout()
                }

                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }
        animator.start()
    }

    override fun setExpandedSize(bigSize: Boolean) {
        super.setExpandedSize(bigSize)
        // Posted so rootView.width is measured before the offset is worked out.
        sliderBackground.post {
            // The window manager may be gone by the time this runs; then nothing changes.
            val windowManager = windowManager ?: return@post
            if (bigSize) {
                val longerSide = ExpandedPanel.sizeFromDisplay(windowManager.defaultDisplay)
                windowParams.width = longerSide
                windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                val rootWidth = rootView.width
                // Spare width centres the window: longerSide 2340 and rootWidth 1080 give 1260, so
                // x is 630 at 90-degree rotation and -630 otherwise. There is no shift when the
                // root is already that wide.
                val spareWidth = longerSide - rootWidth
                if (spareWidth > 0) {
                    if (windowManager.defaultDisplay.rotation == Surface.ROTATION_90) {
                        windowParams.x = spareWidth / 2
                    } else {
                        windowParams.x = -spareWidth / 2
                    }
                }
            } else {
                // Small size: full width, height from sizeFromDisplay, no x offset.
                windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                windowParams.height = ExpandedPanel.sizeFromDisplay(windowManager.defaultDisplay)
                windowParams.x = 0
            }
            // updateViewLayout needs the view attached to the window manager, so it runs only
            // after the window is added.
            if (windowAdded) {
                this@IosVolumeRows.windowManager.updateViewLayout(rootView, windowParams)
            }
        }
    }

    override fun setStreams(streams: IntArray) {
        super.setStreams(streams)
        // Applied again after super.setStreams so moreButton follows the preference.
        moreButton.visibility = if (expandEnabled) View.VISIBLE else View.GONE
    }

    /**
     * End time of the last hide that finished wide; a show within 600ms of it starts narrowed, and
     * 0 turns that check off.
     */
    var lastShownTime = 0L
    /**
     * The row shown in the collapsed panel, set by reorderRows; setNarrowed and onWindowShown read
     * it, so reorderRows must run first.
     */
    lateinit var statusRow: StreamRow
    private var captionsAvailable = false

    /**
     * Set when a hide is interrupted or refreshed; the next hide end clears lastShownTime and
     * widens the slider.
     */
    var statusRowPending = false
    /**
     * Set by setNarrowed when it brings a hiding panel back; the delayed removal after a hide then
     * restarts the timeout instead of removing the window.
     */
    var pendingRefresh = false
    // The ringer card's click view (as initViews chose it); outside taps on it still click
    val clickTarget: View
        get() = if (modeIcon.background != null) modeIcon else modeIcon.parent as View
    /**
     * True while the status slider is in its 8dp form.
     */
    var narrowed = false
    /**
     * True while a finger is on a slider; dismiss only restarts the timeout then.
     */
    var titleVisible = false
    /**
     * The running show or hide animator, null between them; setRowValue does not narrow while one
     * runs.
     */
    private var showHideAnimator: ValueAnimator? = null
    /**
     * Set just before setNarrowed cancels the hide so the hide's end handler keeps the window.
     */
    private var cancelingAnimation = false
    private var touchWidened = false

    override fun reorderRows() {
        super.reorderRows()
        // Only the collapsed state swaps the visible row; when expanded, all rows stay shown.
        if (expanded) {
            return
        }
        // The first call has no previous row to hide.
        if (this::statusRow.isInitialized) {
            (statusRow.slider.parent as View).alpha = 0f
            (statusRow.slider.parent as View).scaleX = 0.7f
            (statusRow.slider.parent as View).scaleY = 0.7f
        }
        // The current row becomes the status row, at the panel alpha and full scale.
        val currentRow = getCurrentRow()
        statusRow = currentRow
        (currentRow.slider.parent as View).alpha = collapsedAlpha
        (currentRow.slider.parent as View).scaleX = 1.0f
        (currentRow.slider.parent as View).scaleY = 1.0f
    }

    override fun dismiss() {
        // Expanded: the more button's click handler runs instead of closing. Title visible: a
        // finger is down, so the timeout restarts. Otherwise the base dismiss runs.
        when {
            expanded -> moreButton.callOnClick()
            titleVisible -> resetTimeout()
            else -> super.dismiss()
        }
    }

    override fun ensureOverlay() {
        super.ensureOverlay()
        // dismiss runs after the base work, so its expanded and title cases apply here as well.
        dismiss()
    }

    override fun setAccentColor(color: Int) {
        super.setAccentColor(color)
        // The icon tint is the accent passed to adjustLightness with +32 for a dark accent and -28
        // otherwise; the same tint then goes to every icon and label below.
        iconTint = if (isDarkColor(accentTint.defaultColor)) {
            ColorStateList.valueOf(adjustLightness(accentTint.defaultColor, 32))
        } else {
            ColorStateList.valueOf(adjustLightness(accentTint.defaultColor, -28))
        }
        applyColors(accentTint.defaultColor, 0, 0, iconTint)
        panelContainer.backgroundTintList = accentTint
        modeIcon.imageTintList = iconTint
        (ringerButton as ImageView).imageTintList = iconTint
        extraButton.imageTintList = iconTint
        captionsButton.imageTintList = iconTint
        ringerText.setTextColor(iconTint)
        settingsText.setTextColor(iconTint)
        moreButton.imageTintList = iconTint
    }

    override fun updateModeIcon() {
        super.updateModeIcon()
        // ringerText mirrors the mode icon's description once a state exists.
        if (state != null) {
            ringerText.text = modeIcon.contentDescription
        }
    }

    /**
     * Set by onWindowShown so setRowValue skips the next narrowing and showing the panel does not
     * shrink the slider at once; cleared on use and when a hide removes the window.
     */
    private var suppressNextUpdate = false

    /**
     * Rows are never hidden through this call; rows show and hide through alpha and scale instead.
     */
    override fun setRowHidden(row: StreamRow, hidden: Boolean) {
    }

    override fun onRowsUpdated() {
        ((rows[0].slider.parent as View).layoutParams as ViewGroup.MarginLayoutParams).marginEnd = 0
        panel.setPadding(0, DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76f).toInt(), 0, 0)
        moreButton.rotation = 90f
    }

    override fun bindRow(row: StreamRow?) {
        super.bindRow(row)
        // row must be non-null; rows without a streamState keep their title.
        row!!.streamState?.let {
            try {
                // nameRes -1 means the label comes from remoteLabel; failures while setting the
                // title are ignored so binding still completes.
                if (it.nameRes == -1) {
                    row.rowView.findViewById<TextView>(R.id.slider_title).text = it.remoteLabel
                } else {
                    row.rowView.findViewById<TextView>(R.id.slider_title).setText(it.nameRes)
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun setRowValue(row: StreamRow?, enable: Boolean, progress: Int) {
        super.setRowValue(row, enable, progress)
        // Every slider is enabled, whatever enable says.
        row!!.slider.isEnabled = true

        // Only the focused stream's row reacts, and only while the window is up and the user is
        // not touching or focusing that slider.
        if (!windowAdded || row.streamId != focusedStream || row.sliderTouched || row.slider.isFocused) {
            return
        }
        // Scaled by 100 to compare with slider.max and min, e.g. progress 7 becomes 700; a repeat
        // of the same value stops here.
        val sliderValue = progress * 100
        if (lastProgress == sliderValue) {
            return
        }
        lastProgress = sliderValue
        // Reaching max or min while narrow plays a 150ms vertical stretch to 1.05 on the status
        // row, and ScaleUpRunnable runs when it ends.
        if (narrowed && (sliderValue == row.slider.max || sliderValue == row.slider.min)) {
            statusRow.rowView.animate()
                .scaleY(1.05f)
                .setInterpolator(Interpolators.SHOW)
                .setDuration(150L)
                .withEndAction(ScaleUpRunnable(this))
        }
        // The first change after a show is swallowed here; later ones narrow the slider if no show
        // or hide animation is running.
        if (suppressNextUpdate) {
            suppressNextUpdate = false
            return
        }
        if (!narrowed && showHideAnimator == null) {
            setNarrowed(true, true)
        }
    }

    override fun createHideAnimator(): ViewPropertyAnimator? {
        // Slides left for left gravity and right otherwise, by the panel width.
        val slideDistance = if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) -panel.width else panel.width
        panel.translationX = 0f

        // Plays 1 to 0 over 350ms.
        showHideAnimator = ValueAnimator.ofFloat(1.0f, 0.0f).apply {
            addUpdateListener { updatedAnimation ->
                if (panel == null) {
                    return@addUpdateListener
                }
                // Scale never drops below 0.76; with eased 0.5 and a 200px panel, translation is
                // 100px and scale 0.76.
                val eased = Interpolators.SHOW.getInterpolation(updatedAnimation.animatedValue as Float)
                val scale = MathUtils.constrain(eased, 0.76f, 1f)
                panel.scaleX = scale
                panel.scaleY = scale
                panel.translationX = slideDistance * (1f - eased)
            }
            duration = 350
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                // setNarrowed sets cancelingAnimation when it interrupts this hide, keeping
                // the window and restarting the timeout.
                override fun onAnimationEnd(animation: Animator) {
                    showHideAnimator = null
                    // Cancelling a ValueAnimator also calls onAnimationEnd, which is why the flag
                    // is checked here.
                    if (cancelingAnimation) {
                        cancelingAnimation = false
                        statusRowPending = true
                        resetTimeout()
                    } else {
                        // Removal waits 50ms; if setNarrowed has set pendingRefresh by then, the
                        // window stays and the timeout restarts.
                        handler.postDelayed({
                            if (pendingRefresh) {
                                resetTimeout()
                                statusRowPending = true
                            } else {
                                removeWindow()
                                if (expanded) {
                                    expanded = false
                                }
                                suppressNextUpdate = false
                            }
                        }, 50)
                        // A hide that ends narrow or pending returns the slider to wide without
                        // animation for the next show, and a pending one also clears lastShownTime
                        // so that show will not narrow. Otherwise the end time is stored for the
                        // 600ms check in onWindowShown.
                        if (narrowed || statusRowPending) {
                            if (statusRowPending) {
                                statusRowPending = false
                                lastShownTime = 0L
                            }
                            setNarrowed(false, false)
                            return
                        }
                        lastShownTime = System.currentTimeMillis()
                    }
                }
            })
        }.also {
            it.start()
        }
        // The hide runs on showHideAnimator, so no ViewPropertyAnimator is returned.
        return null
    }

    /**
     * narrowed true is the narrow form, 8dp wide with 4dp corners; false is 50dp with 18dp
     * corners. The narrow form is never entered while the full panel is expanded.
     */
    private fun setNarrowed(narrow: Boolean, animate: Boolean) {
        if (narrow) {
            if (expanded) {
                return
            }
        }
        // A call with the current state does nothing, so repeated calls do not restart the
        // animation.
        if (narrowed == narrow) {
            return
        }
        narrowed = narrow
        val clip = statusRow.slider.parent as OutlineClipView
        // Start and end values swap with direction: narrowing runs from 50dp to 8dp wide and from
        // 18dp to 4dp corners.
        val endWidth = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (narrow) 8f else 50f)
        val startWidth = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, if (narrow) 50f else 8f)
        val wideRadius = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f)
        val narrowRadius = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f)
        // Without animation, the end width and radius are set at once and moreButton is shown only
        // when wide.
        if (!animate) {
            val radius = if (narrow) narrowRadius else wideRadius
            clip.setLockedWidth(endWidth.toInt())
            clip.setRoundness(radius)
            if (expandEnabled) {
                moreButton.alpha = if (!narrow) 1f else 0f
            }
            return
        }
        val endRadius = if (narrow) narrowRadius else wideRadius
        val startRadius = if (narrow) wideRadius else narrowRadius
        // narrowed already holds the new state, so only narrowing restarts the timeout.
        if (narrowed) {
            resetTimeout()
        }
        // A panel that is still offset is mid show or hide. The hide is cancelled with
        // cancelingAnimation set, pendingRefresh keeps the delayed removal from running, and the
        // panel animates back from its current offset and scale.
        if (windowAdded && panel.translationX != 0f) {
            if (showHideAnimator != null) {
                cancelingAnimation = true
                showHideAnimator!!.cancel()
                showHideAnimator = null
            }
            pendingRefresh = true
            val animateFromX = panel.translationX
            val animateFromScaleX = panel.scaleX
            ValueAnimator.ofFloat(0.0f, 1.0f).also {
                it.addUpdateListener(ScaleSlideListener(this, animateFromScaleX, animateFromX))
                it.addListener(AnimationEndResetListener(this))
                it.start()
            }
        }
        // The width animation runs in both cases; at fraction 0.5, narrowing gives lerp(50, 8) =
        // 29dp wide with lerp(18, 4) = 11dp corners, and moreButton at alpha 0.5.
        ValueAnimator.ofFloat(0.0f, 1.0f).also {
            it.addUpdateListener { updateAnimation ->
                val fraction = updateAnimation.animatedValue as Float
                clip.setLockedWidth(MathUtils.lerp(startWidth, endWidth, fraction).toInt())
                clip.setRoundness(MathUtils.lerp(startRadius, endRadius, fraction))
                clip.invalidate()
                if (expandEnabled) {
                    moreButton.alpha = if (narrow) 1f - fraction else fraction
                }
            }
            it.interpolator = Interpolators.SHOW
            it.start()
        }
    }

    override fun onWindowShown() {
        // A show within 600ms of the last wide hide starts narrowed.
        if (System.currentTimeMillis() - lastShownTime <= 600) {
            setNarrowed(true, false)
        }
        // Swallows the value change that opened the panel.
        suppressNextUpdate = true
        // Except on Android 9, the starting offset is doubled, so the panel slides in from twice
        // as far.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
            panel.translationX = panel.translationX * 2
        }
        val animateFromX = panel.translationX
        // Starts at 0.72 scale; an eased value of 0.5 gives 0.72 + 0.28 * 0.5 = 0.86, while the
        // translation shrinks to 0 over 400ms.
        panel.scaleX = 0.72f
        panel.scaleY = 0.72f
        showHideAnimator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            addUpdateListener { updatedAnimation ->
                if (panel == null) {
                    return@addUpdateListener
                }
                val fraction = updatedAnimation.animatedValue as Float
                val scale =  0.72f + (1f - 0.72f) * Interpolators.SHOW.getInterpolation(fraction)
                panel.scaleX = scale
                panel.scaleY = scale
                panel.translationX = (1f - fraction) * animateFromX
            }
            duration = 400
            interpolator = Interpolators.SHOW
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    showHideAnimator = null
                    // Clearing the flag here means one left over from a cancel does not affect the
                    // next hide.
                    cancelingAnimation = false
                    // Gesture exclusion rects exist from Android Q; the rect covers the whole
                    // status slider in its own coordinates, so system edge gestures do not take
                    // drags on it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        return
                    }
                    val row = statusRow
                    exclusionRects[0].set(0, 0, row.slider.width, row.slider.height)
                    exclusionRectsMethod.value.invoke(row.slider, exclusionRects)
                }
            })
        }.also {
            it.start()
        }
    }

    override fun copyRowStyle() {
        super.copyRowStyle()
        // The last row gets the same 50dp form with 18dp corners and loses its icon click, as
        // setupLayout gives each row.
        val outlineClipView = rows.lastElement().slider.parent as OutlineClipView
        outlineClipView.setLockedWidth(DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f).toInt())
        outlineClipView.setRoundness(
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, Resources.getSystem().displayMetrics))
        rows.lastElement().iconButton.setOnClickListener(null)
    }

    lateinit var iosDimView: View

    private fun updateIosLayout() {
        // Expanded uses a darker dim than the collapsed title dim.
        iosDimView.setBackgroundColor(if (expanded) 0x61000000 else 0x29000000)
        animateDimView(expanded)
        updateRowVisibility(getCurrentRow())
        panelContainer.visibility = if (expanded) View.VISIBLE else View.GONE
        settingsParent.visibility = if (expanded) View.VISIBLE else View.GONE
        // The media-output and captions buttons appear only when expanded and in use.
        extraButton.visibility = if (showMediaOutput && expanded) View.VISIBLE else View.GONE
        captionsButton.visibility = if (captionsAvailable && expanded) View.VISIBLE else View.GONE
        if (expanded) {
            // Posted so sizes and panel.y are measured; if panel is null, nothing is placed.
            panelContainer.post {
                if (panel == null) {
                    return@post
                }
                val alignRight = (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                // -panel.y cancels the panel's offset, so the card sits the status bar height plus
                // 16dp below the root's top. x centres the card in the root and, for right
                // gravity, shifts it by root width minus panel width: root 1080, card 600 and
                // panel 200 give 240 - 880 = -640.
                val cardYpos = (-panel.y) + ExpandedPanel.statusBarHeight(context.resources) + DimenUtils.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16.0f
                ).toInt()
                panelContainer.y = cardYpos
                panelContainer.x =
                    (rootView.width - panelContainer.width) / 2f - (if (alignRight) rootView.width - panel.width else 0)
            }
        }
    }

    // Shows or hides the slider title of a row, dimming the background while it is shown
    private fun setTitleVisible(view: View, visible: Boolean) {
        // Only a change acts; while expanded the dim is left to updateIosLayout.
        if (titleVisible != visible) {
            titleVisible = visible
            if (!expanded) {
                animateDimView(visible)
            }
            view.findViewById<TextView>(R.id.slider_title).animate().alpha(if (titleVisible) 1.0f else 0.0f)
        }
    }

    private fun animateDimView(visible: Boolean) {
        // Cancelling first drops any pending end action, so an earlier fade-out cannot set the
        // view gone after a new fade-in starts. Visible is set before a fade-in starts, and gone
        // only after a fade-out ends.
        iosDimView.animate().cancel()
        iosDimView.animate()
            .alpha(if (visible) 1.0f else 0.0f)
            .also {
                if (visible) {
                    it.withStartAction(DimVisibilityTask(0, this))
                } else {
                    it.withEndAction(DimVisibilityTask(1, this))
                }
            }
    }
}
