/*
 * Keeps an expanded flag and, on each real change, swaps in a new animated drawable for the new
 * state and starts it. onFinishInflate only sets an initial image chosen from the flag.
 */
package com.welvelia.volume.volumedialog;

import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.util.AttributeSet;

import com.welvelia.volumo.R;

/**
 * Image button for expanding/collapsing content. Switches to an animated
 * arrow drawable and plays it whenever the expanded state changes.
 */
public class ExpandableIndicator extends AlphaOptimizedImageButton {
    public boolean expanded;

    public ExpandableIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // At inflation, expanded is still false unless it was assigned earlier, so this normally
        // shows R.drawable.g1854.
        setImageResource(expanded ? R.drawable.d1851 : R.drawable.g1854);
    }

    public void setExpanded(boolean expanded) {
        // Calling with the current state returns early, so the animation does not replay.
        if (expanded == this.expanded) return;
        this.expanded = expanded;
        int drawableRes = this.expanded ? R.drawable.g1854 : R.drawable.d1851;
        // A new drawable is fetched on every change. Both resources must inflate as
        // AnimatedVectorDrawable, or the cast throws ClassCastException.
        AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) getContext().getDrawable(drawableRes);
        setImageDrawable(drawable);
        drawable.start();
    }
}
