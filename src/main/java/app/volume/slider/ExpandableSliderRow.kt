/*
 * Builds a volume panel on top of BaseVolumeDialog. The current stream row is taken out of the
 * stream list and placed in a separate slider background, and an expandable menu scales and fades
 * in beside it. attachActiveSlider and reorderRows move that row between the two parents, and
 * activeSlider records which row is detached. The base class's expanded flag drives resetState,
 * which swaps the touch listener, widens the panel and animates the menu and label in, or reverses
 * all of it and removes the window. setupLayout must run before the alpha, stream and tint
 * overrides, because they use the lateinit views it assigns.
 */
package app.volume.slider

import app.util.DimenUtils
import android.annotation.SuppressLint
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
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.crypto.isDarkColor
import app.crypto.lastElement
import app.gradient.BaseVolumeDialog
import app.gradient.BaseVolumeDialog.StreamRow
import app.gradient.Interpolators
import app.gradient.OutlineClipView
import app.gradient.RowConfig
import com.welvelia.volumo.R
import androidx.core.graphics.ColorUtils
import androidx.core.view.get
import kotlin.math.max

class ExpandableSliderRow(
    context: Context,
    rowConfig: RowConfig
) : BaseVolumeDialog(context,rowConfig) {

    /**
     * Row currently parented to sliderBackground instead of streamContainer; stays null until
     * attachActiveSlider first runs.
     */
    var activeSlider: StreamRow? = null
    lateinit var expandedMenu: View
    private lateinit var mForegroundTint:ColorStateList
    private lateinit var activeSliderTextView:TextView

    /**
     * The second control point's y of 1.4 goes past 1, so motion overshoots its target briefly
     * before settling.
     */
    private val overshootInterpolator = PathInterpolator(0.4f, 0f, .2f, 1.4f)
    /**
     * A 5dp offset that the menu and label start from and return to, so expand and collapse use
     * the same rest position.
     */
    private val translationOffset = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f)

    override fun getLayoutResId(): Int {
        return R.layout.u2653
    }

    override fun getRowLayoutResId(): Int {
        return R.layout.u2667
    }

    override fun getDefaultIcons(): IntArray {
        return intArrayOf(R.drawable.y1867, R.drawable.b1865)
    }

    override fun getRingerResId(): Int {
        return R.drawable.e1895
    }

    override fun getBluetoothIcons(): IntArray {
        return intArrayOf(R.drawable.j1857, R.drawable.j1858)
    }
    override fun getVoiceCallIcons(): IntArray {
        return intArrayOf(R.drawable.p1902, R.drawable.p1902)
    }

    override fun getSystemIcons(): IntArray {
        return intArrayOf(R.drawable.l1841, R.drawable.o1845)
    }

    override fun getRingIcons(): IntArray {
        return intArrayOf(R.drawable.g1890, R.drawable.k1888)
    }

    override fun getNotificationIcons(): IntArray {
        return intArrayOf(R.drawable.l1900, R.drawable.c1899)
    }

    override fun getAlarmIcons(): IntArray {
        return intArrayOf(R.drawable.q1875, R.drawable.l1874)
    }

    /**
     * 14dp converted to pixels and truncated toward zero by toInt.
     */
    override fun getDefaultOffset(): Int {
        return DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f).toInt()
    }

    override fun alignCaptionsMargin(params: ViewGroup.MarginLayoutParams) {
        // 146dp is converted and truncated before doubling; at density 2 that is 292px, giving a
        // 584px top margin. The cast on the next line needs FrameLayout.LayoutParams, or it throws
        // ClassCastException.
        params.topMargin = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 146f).toInt()*2
        (params as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }

    override fun createHideAnimator(): ViewPropertyAnimator? {
        // While expanded, hiding goes through the more button's click handler instead of an
        // animator, and the null return means no hide animation is run here.
        if(expanded) {
            moreButton.callOnClick()
            return null
        }
        return panel.animate().setDuration(250).setInterpolator(if(expanded) Interpolators.SHOW else Interpolators.HIDE).withEndAction {
            // Window removal waits 50ms after the animation ends.
            handler.postDelayed({
                removeWindow()
            },50)
        }
    }

    override fun onWindowShown() {
        // Slides the panel back to its resting x position with the overshoot curve over 300ms,
        // while fadeAnimator adds its part to the same animator.
        val anim = panel.animate().translationX(0f).setDuration(300).setInterpolator(overshootInterpolator)
        fadeAnimator(anim,false)
        anim.start()
    }

    override fun copyRowStyle(){
        super.copyRowStyle()
        // The last row is styled as the active row: a faint accent track (alpha 62 of 255), a full
        // accent progress, and the gradient taken from otherRow.
        val activeRow = rows.lastElement()
        activeRow.slider.backgroundPaint.color = ColorUtils.setAlphaComponent(accentTint.defaultColor,62)
        activeRow.slider.progressPaint.color = accentTint.defaultColor
        activeRow.slider.gradientColors = otherRow.slider.gradientColors

        (activeRow.slider.parent as OutlineClipView).apply {
            // The same 38dp locked width and 22dp roundness that setupLayout gives every row, so
            // the active row matches the others.
            setLockedWidth(DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38f).toInt())
            setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, Resources.getSystem().displayMetrics))
        }
        bindRow(activeRow)
    }

    override fun onRowsUpdated() {
        val background = rows[0].slider.parent as View
        val height = background.layoutParams.height
        // The two locals above are not used; the effect is to reattach whatever row is current.
        attachActiveSlider()
    }

    override fun initRow(
        row: StreamRow,
        streamType: Int,
        iconRes: Int,
        iconResMuted: Int
    ) {
        super.initRow(row, streamType, iconRes, iconResMuted)
        // On the ring stream, tapping the row icon forwards to modeIcon instead of the row's own
        // icon action.
        if(streamType == AudioManager.STREAM_RING){
            row.iconButton.setOnClickListener {
                modeIcon.callOnClick()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setupLayout(){
        expandedMenu= panel.findViewById(R.id.j2146)

        (expandedMenu as OutlineClipView).apply {
            setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, Resources.getSystem().displayMetrics))
        }

        // Sets the collapsed rest state (90% scale, shifted down by translationOffset) that the
        // expand animation in resetState starts from.
        expandedMenu.scaleX=0.9f
        expandedMenu.scaleY=0.9f
        expandedMenu.translationY=translationOffset
        activeSliderTextView = expandedMenu.findViewById(R.id.one_volume_text)
        activeSliderTextView.translationY=translationOffset
        rows.forEach {
            (it.slider.parent as OutlineClipView).apply {
                setLockedWidth(DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38f).toInt())
                setRoundness(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, Resources.getSystem().displayMetrics))
            }
            // Every row's slider may grow while touched, by a factor of 1.08.
            it.slider.setGrowable(true)
            it.slider.setGrowFactor(1.08f)
        }
    }

    override fun reorderRows() {
        // Rows are not rearranged while the menu is open.
        if(expanded) return
        val activeRow = activeSlider
        if(activeRow!=null){
            (sliderBackground as ViewGroup).removeView(activeRow.rowView)
            // Returns the previously detached row to the stream list one slot before its index in
            // rows, clamped at zero. For example, index 3 is inserted at 2 and index 0 at 0.
            // attachActiveSlider then detaches the new current row.
            streamContainer.addView(activeRow.rowView, max(rows.indexOf(activeRow)-1,0))
        }
        attachActiveSlider()
    }

    override fun setAccentColor(accentColor: Int) {
        super.setAccentColor(accentColor)
        // Track color is the accent at alpha 68 of 255. Icons on the accent get white on dark
        // accents and black otherwise.
        val progressBackground = ColorUtils.setAlphaComponent(accentTint.defaultColor,68)
        // A dark accent gets white icons.
        val contrastTint = ColorStateList.valueOf(if(isDarkColor(accentTint.defaultColor)) Color.WHITE else Color.BLACK)
        applyColors(accentTint.defaultColor,progressBackground,Color.TRANSPARENT,contrastTint)
        moreButton.setImageTintList(contrastTint)
    }

    override fun applyBackgroundTint(color: Int) {
        super.applyBackgroundTint(color)
        (moreButton.parent as View).setBackgroundTintList(streamContainer.backgroundTintList)

        // Both of the first two menu children get the background color at alpha 202 of 255. The
        // menu needs at least two children, or get throws IndexOutOfBoundsException.
        val controlPanelBg = ColorUtils.setAlphaComponent(color,202)
        (expandedMenu as ViewGroup)[0].setBackgroundColor(controlPanelBg)
        (expandedMenu as ViewGroup)[1].setBackgroundColor(controlPanelBg)
        // Foreground tint for the ringer, extra and captions buttons is picked from the
        // background's darkness, separately from the accent-based tint.
        mForegroundTint = if(isDarkColor(color)){
            ColorStateList.valueOf(Color.WHITE)
        }else{
            ColorStateList.valueOf(Color.BLACK)
        }
        (ringerButton as ImageView).setImageTintList(mForegroundTint)
        extraButton.setImageTintList(mForegroundTint)
        captionsButton.imageTintList = mForegroundTint
        panel.findViewById<TextView>(R.id.i2274).setTextColor(iconTint.defaultColor)
    }

    // Moves the current row out of the stream list into the slider background
    private fun attachActiveSlider() {
        // The row must leave streamContainer before it is added elsewhere, because a View that
        // still has a parent makes addView throw. It goes in at index 0 so later children draw on
        // top of it. The non-null assertion throws if there is no current row.
        activeSlider = currentRow
        streamContainer.removeView(activeSlider!!.rowView)
        (sliderBackground as ViewGroup).addView(activeSlider!!.rowView, 0)
    }

    override fun setPanelAlpha(alpha: Int) {
        super.setPanelAlpha(alpha)
        // The menu is forced invisible after every panel alpha change; resetState later animates
        // it up to sliderBackground's alpha.
        expandedMenu.alpha=0f
    }

    override fun setStreams(streams: IntArray) {
        super.setStreams(streams)
        // The label is shown only for more than two streams; with 3 streams it is visible, with 2
        // it is gone.
        activeSliderTextView.visibility = if(streams.size>2) View.VISIBLE else View.GONE
    }

    override fun setSliderHeight(height: Int) {
        super.setSliderHeight(height)
        // Keeps the detached row's container at the same height; returns quietly before any row
        // has been attached.
        val activeRow = activeSlider ?: return
        (activeRow.slider.parent as View).layoutParams.height = height
        activeRow.slider.requestLayout()
    }

    override fun applyGravity(value: Int) {
        super.applyGravity(value)
        // With left gravity, the slider background's parent is laid out right to left so the
        // slider sits on the opposite side, and the ringer's parent is pinned left to right.
        // Otherwise both the background's parent and the stream list are laid out left to right.
        if((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT){
            (sliderBackground.parent as FrameLayout).layoutDirection = View.LAYOUT_DIRECTION_RTL
            (ringerButton.parent as FrameLayout).layoutDirection = View.LAYOUT_DIRECTION_LTR
        }else{
            (sliderBackground.parent as FrameLayout).layoutDirection = View.LAYOUT_DIRECTION_LTR
            streamContainer.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    override fun setRowValue(row: StreamRow, value: Boolean, progress: Int) {
        super.setRowValue(row, value, progress)
        val streamState = row.streamState
        // The label only follows touches on rows other than the attached slider. A nameRes of -1
        // means the remote label is used, and any failure leaves the label unchanged.
        if(row.sliderTouched && streamState!=null && row != activeSlider){
            try {
                if(streamState.nameRes==-1){
                    activeSliderTextView.text = streamState.remoteLabel
                }else{
                    activeSliderTextView.setText(streamState.nameRes)
                }
            }catch (ignore:Throwable){

            }
        }
    }

    override fun resetState() {
        // Returns when there is no panel.
        panel ?: return
        // Insets listeners stay attached only while collapsed, and touches outside an expanded
        // panel go to AnchoredOutsideTouchDismisser.
        setInsetsListenersAttached(!expanded)
        if(expanded){
            rootView.setOnTouchListener(AnchoredOutsideTouchDismisser(this))
        }else{
            rootView.setOnTouchListener(touchListener)
        }
        if(expanded){
            updateRowVisibility(currentRow)
            panel.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            expandedMenu.visibility = View.VISIBLE
            // The menu starts after 150ms and the label after 270ms, each lasting 200ms, so the
            // label appears once the menu is mostly in.
            expandedMenu.animate().alpha(sliderBackground.alpha).translationY(0f).scaleX(1f).scaleY(1f).setStartDelay(150).setDuration(200)
            activeSliderTextView.animate().alpha(1f).translationY(0f).setStartDelay(270).setDuration(200)

            val anim = sliderBackground.animate().setDuration(250).setInterpolator(Interpolators.SHOW)
            fadeAnimator(anim,true)
            if(isPortrait()){
                // The slide offset is added only in portrait.
                applySlideOffset(anim)
            }
        }else{
            expandedMenu.animate().alpha(0f).translationY(translationOffset).scaleX(0.9f).scaleY(0.9f).withEndAction {
                // The end action can run after the panel is gone, so it checks first. It then
                // restores the collapsed label text, alpha and offset before removing the window
                // 50ms later and resetting the slider background's alpha and translation.
                panel ?: return@withEndAction
                expandedMenu.visibility = View.GONE
                activeSliderTextView.setText(R.string.i2950)
                activeSliderTextView.alpha=0f
                activeSliderTextView.translationY=translationOffset
                panel.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                handler.postDelayed({
                    removeWindow()
                    sliderBackground.alpha=1.0f
                    sliderBackground.translationX = 0f
                },50)
            }.setDuration(200)
        }
        extraButton.visibility = if(showMediaOutput) View.VISIBLE else View.GONE
    }

    override fun bindRow(row: StreamRow?) {
        // A null row is ignored instead of being passed to the base implementation.
        row ?: return
        super.bindRow(row)
    }
}
