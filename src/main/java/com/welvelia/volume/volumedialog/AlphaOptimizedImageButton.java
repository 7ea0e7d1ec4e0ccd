/*
 * Image button that reports no overlapping rendering, so Android can apply the view's alpha
 * directly instead of drawing through an offscreen layer.
 */
package com.welvelia.volume.volumedialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AlphaOptimizedImageButton extends ImageButton {

    public AlphaOptimizedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
