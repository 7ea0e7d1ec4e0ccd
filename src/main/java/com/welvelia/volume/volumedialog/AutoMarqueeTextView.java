/*
 * Text view that records in marqueeEnabled whether it is visible to the user and, on each change,
 * posts a MarqueeStarter for itself. updateEllipsize turns that flag into marquee or end
 * truncation.
 */
package com.welvelia.volume.volumedialog;

import app.gradient.MarqueeStarter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoMarqueeTextView extends TextView {

    public boolean marqueeEnabled = false;

    public AutoMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateEllipsize() {
        if (marqueeEnabled) setEllipsize(TextUtils.TruncateAt.MARQUEE);
        else setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A TextView marquee only scrolls while the view is selected or focused, so selection
        // follows window attachment.
        setSelected(true);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setSelected(false);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Seeds marqueeEnabled from the visibility at inflation, before any later
        // aggregated-visibility callback arrives.
        onVisibilityAggregated(isVisibleToUser());
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        // The superclass method exists only from API 24 (N), so older releases skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) super.onVisibilityAggregated(isVisible);
        // Acting only on a change keeps repeated callbacks with the same visibility from posting
        // another MarqueeStarter.
        if (isVisible != marqueeEnabled) {
            marqueeEnabled = isVisible;
            post(new MarqueeStarter(this));
        }
    }
}
