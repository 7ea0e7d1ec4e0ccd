/*
 * Paints the media card's rounded fill in one colour and collects the button drawables that light
 * up on it. A tint change through setTintList cancels any running animation and starts a 370 ms
 * one. The updater receives the current paint colour, the old highlight colour and a new
 * highlight, which is derived from the tint by shifting its HSL lightness. Alpha and colour
 * filters are ignored.
 */
package com.welvelia.volume.media;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import app.crypto.BackgroundAnimationEndListener;
import app.crypto.IlluminationColorUpdater;

import com.welvelia.volumo.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Rounded background of the media card. A new tint cross-fades the fill and passes a lighter or
 * darker highlight to the registered light sources (the buttons' ripples).
 */
public class IlluminationDrawable extends Drawable {
    /**
     * Its colour is the fill that draw paints, and the start colour handed to each new animation.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int backgroundColor = Color.TRANSPARENT;
    public int highlightColor = Color.TRANSPARENT;
    /**
     * Holds the drawables, not the views, found by registerLightSource.
     */
    public final ArrayList<LightSourceDrawable> lightSources = new ArrayList<>();
    public Animator backgroundAnimation;
    public float cornerRadius;
    // Lightness step between the fill and the highlight, 0..1.
    public float highlight;
    private final float[] tmpHsl = new float[3];

    public IlluminationDrawable() {
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs, theme);
        // With a theme, themed attribute values in the XML resolve; without one, only plain values
        // are read.
        TypedArray a = theme != null ? theme.obtainStyledAttributes(attrs, R.styleable.IlluminationDrawable, 0, 0)
                : r.obtainAttributes(attrs, R.styleable.IlluminationDrawable);
        cornerRadius = a.getDimension(R.styleable.IlluminationDrawable_cornerRadius, cornerRadius);
        // A percentage in XML: 25 gives a lightness step of 0.25.
        highlight = a.getInteger(R.styleable.IlluminationDrawable_highlight, 0) / 100f;
        a.recycle();
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn from the canvas origin using only the bounds' width and height.
        canvas.drawRoundRect(0, 0, getBounds().width(), getBounds().height(), cornerRadius, cornerRadius, paint);
    }

    @Override
    public void getOutline(Outline outline) {
        // Matches the drawn shape, so a view that clips to its outline cuts its content at the
        // same corners.
        outline.setRoundRect(getBounds(), cornerRadius);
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
    public void setTintList(ColorStateList tint) {
        super.setTintList(tint);
        // Only the list's default colour counts. An unchanged colour returns before any animation
        // starts, so repeated equal tints cause no restart.
        int color = tint.getDefaultColor();
        if (color == backgroundColor) return;
        backgroundColor = color;
        animateBackground();
    }

    private void animateBackground() {
        ColorUtils.colorToHSL(backgroundColor, tmpHsl);
        float lightness = tmpHsl[2];
        // With a step of 0.2, lightness 0.3 goes up to 0.5. Lightness 0.9 would pass 0.8, so it
        // goes down to 0.7. The clamp keeps the result within 0..1.
        tmpHsl[2] = Math.max(0f, Math.min(1f, lightness < 1f - highlight ? lightness + highlight : lightness - highlight));
        int finalHighlight = ColorUtils.HSLToColor(tmpHsl);
        // Cancelled first so only one animation drives the colours; the paint colour is read after
        // the cancel.
        if (backgroundAnimation != null) backgroundAnimation.cancel();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(370);
        animator.setInterpolator(new FastOutLinearInInterpolator());
        animator.addUpdateListener(new IlluminationColorUpdater(this, paint.getColor(), highlightColor, finalHighlight));
        animator.addListener(new BackgroundAnimationEndListener(this));
        backgroundAnimation = animator;
        animator.start();
    }

    public void registerLightSource(View lightSource) {
        // The background is checked before the foreground. A view with neither is ignored, and
        // registering the same view twice adds its drawable twice.
        if (lightSource.getBackground() instanceof LightSourceDrawable) {
            lightSources.add((LightSourceDrawable) lightSource.getBackground());
        } else if (lightSource.getForeground() instanceof LightSourceDrawable) {
            lightSources.add((LightSourceDrawable) lightSource.getForeground());
        }
    }
}
