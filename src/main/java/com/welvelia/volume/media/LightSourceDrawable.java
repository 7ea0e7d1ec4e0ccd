/*
 * Draws a radial light centred on the last hotspot. Its radius lies between a minimum and a
 * maximum size according to rippleData.progress, and its centre alpha comes from rippleData.alpha.
 * State changes drive it: becoming enabled and pressed, focused or hovered shows it at once,
 * losing that fades it over 200 ms, and a release after a press starts the longer illuminate
 * animation. setRippleAnimation cancels the previous animation, so at most one runs.
 */
package com.welvelia.volume.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.graphics.ColorUtils;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import app.crypto.RippleAlphaUpdater;
import app.crypto.RippleCancelAwareEndListener;
import app.crypto.RippleData;
import app.crypto.RippleEndListener;
import app.crypto.RippleFadeAlphaUpdater;
import app.crypto.RippleProgressUpdater;

import com.welvelia.volumo.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Button background of the media card: a radial light at the touch point that grows and fades
 * when the button is released. It is projected onto the card, so the card clips it.
 */
public class LightSourceDrawable extends Drawable {
    /**
     * Read by every draw; inflate, setHotspot, setActive and illuminate write it, and the
     * animators' listeners receive this drawable.
     */
    public final RippleData rippleData = new RippleData(0, 0, 0, 0, 0, 0, 0);
    public Animator rippleAnimation;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int highlightColor = Color.WHITE;
    public boolean pressed;
    /**
     * While false, setHotspot stores the point without redrawing.
     */
    public boolean active;

    public LightSourceDrawable() {
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs, theme);
        TypedArray a = theme != null ? theme.obtainStyledAttributes(attrs, R.styleable.LightSourceDrawable, 0, 0)
                : r.obtainAttributes(attrs, R.styleable.LightSourceDrawable);
        rippleData.minSize = a.getDimension(R.styleable.LightSourceDrawable_rippleMinSize, 0);
        rippleData.maxSize = a.getDimension(R.styleable.LightSourceDrawable_rippleMaxSize, 0);
        // Sizes are read as pixel dimensions. Highlight is a percentage, so 30 becomes 0.3.
        // Missing attributes give 0.
        rippleData.highlight = a.getInteger(R.styleable.LightSourceDrawable_highlight, 0) / 100f;
        a.recycle();
    }

    public void setHighlightColor(int highlightColor) {
        if (this.highlightColor == highlightColor) return;
        this.highlightColor = highlightColor;
        invalidateSelf();
    }

    private float radius() {
        // minSize 10, maxSize 50 and progress 0.05 give 12; progress 1 gives 50.
        return rippleData.minSize + (rippleData.maxSize - rippleData.minSize) * rippleData.progress;
    }

    @Override
    public void draw(Canvas canvas) {
        float radius = radius();
        // Nothing is drawn at zero radius; RadialGradient also rejects a radius that is not
        // positive.
        if (radius <= 0) return;
        // Alpha 0..1 becomes 0..255 and replaces the colour's own alpha: 0.5 gives 127.
        int centerColor = ColorUtils.setAlphaComponent(highlightColor, (int) (rippleData.alpha * 255));
        // Solid out to 20% of the radius, then fading to transparent at the edge. It is rebuilt on
        // each draw because the centre, radius and colour change.
        paint.setShader(new RadialGradient(rippleData.x, rippleData.y, radius,
                new int[]{centerColor, Color.TRANSPARENT}, new float[]{0.2f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(rippleData.x, rippleData.y, radius, paint);
    }

    @Override
    public void getOutline(Outline outline) {
        // No outline: the card it is projected onto clips it.
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public void setHotspot(float x, float y) {
        // Stored even while inactive, so the next press lights up where the finger is.
        rippleData.x = x;
        rippleData.y = y;
        if (active) invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        // Stateful, so the view passes its state changes to onStateChange.
        return true;
    }

    @Override
    public boolean isProjected() {
        // Projected: the view draws it onto an ancestor's background, so the light can spill past
        // the button and the card clips it.
        return true;
    }

    @Override
    public Rect getDirtyBounds() {
        // The circle can extend past the bounds, so the dirty area covers it as well as the usual
        // region.
        float radius = radius();
        Rect bounds = new Rect((int) (rippleData.x - radius), (int) (rippleData.y - radius),
                (int) (rippleData.x + radius), (int) (rippleData.y + radius));
        bounds.union(super.getDirtyBounds());
        return bounds;
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean changed = super.onStateChange(stateSet);
        boolean wasPressed = pressed;
        boolean enabled = false, focused = false, hovered = false;
        // Rebuilt from each new state set; the previous value kept in wasPressed detects the
        // release.
        pressed = false;
        for (int state : stateSet) {
            if (state == android.R.attr.state_enabled) enabled = true;
            else if (state == android.R.attr.state_focused) focused = true;
            else if (state == android.R.attr.state_pressed) pressed = true;
            else if (state == android.R.attr.state_hovered) hovered = true;
        }
        // For example, a pressed but disabled button stays inactive, while a hovered enabled one
        // becomes active.
        setActive(enabled && (pressed || focused || hovered));
        // On release, setActive may have just started the fade; illuminate then replaces it
        // through setRippleAnimation.
        if (wasPressed && !pressed) illuminate();
        return changed;
    }

    private void setRippleAnimation(Animator animation) {
        // Passing null just stops the current animation.
        if (rippleAnimation != null) rippleAnimation.cancel();
        rippleAnimation = animation;
        if (animation != null) animation.start();
    }

    private void setActive(boolean active) {
        if (active == this.active) return;
        this.active = active;
        if (active) {
            // Stops any fade or glow and shows the light at once at full alpha, 5% of the way from
            // the minimum to the maximum size.
            setRippleAnimation(null);
            rippleData.alpha = 1f;
            rippleData.progress = 0.05f;
        } else {
            // Starts from the current alpha, so a half-faded light keeps fading from where it is.
            ValueAnimator fade = ValueAnimator.ofFloat(rippleData.alpha, 0f);
            fade.setDuration(200);
            fade.setInterpolator(new LinearOutSlowInInterpolator());
            fade.addUpdateListener(new RippleFadeAlphaUpdater(this));
            fade.addListener(new RippleCancelAwareEndListener(this));
            setRippleAnimation(fade);
        }
        invalidateSelf();
    }

    // The light grows to its full size while it fades out.
    private void illuminate() {
        rippleData.alpha = 1f;
        invalidateSelf();
        // Alpha holds at 1 for 133 ms and falls over the remaining 667 ms, so both animations end
        // together at 800 ms.
        ValueAnimator alpha = ValueAnimator.ofFloat(1f, 0f);
        alpha.setStartDelay(133);
        alpha.setDuration(800 - 133);
        alpha.setInterpolator(new LinearOutSlowInInterpolator());
        alpha.addUpdateListener(new RippleAlphaUpdater(this));
        // Grows from the current progress, usually 0.05 after a press, to the full maximum size.
        ValueAnimator progress = ValueAnimator.ofFloat(rippleData.progress, 1f);
        progress.setDuration(800);
        progress.setInterpolator(new LinearOutSlowInInterpolator());
        progress.addUpdateListener(new RippleProgressUpdater(this));
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, progress);
        set.addListener(new RippleEndListener(this));
        setRippleAnimation(set);
    }
}
