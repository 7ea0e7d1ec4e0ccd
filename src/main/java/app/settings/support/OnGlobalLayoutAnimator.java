/*
 * Plays an entry animation for a bottom sheet once its container has been laid out. Each container
 * child slides in from the left by its own width while fading in, then the children of a header
 * view found in the dialog fade in, and every view starts 80 ms after the one before.
 */
package app.settings.support;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.welvelia.volumo.R;

import java.util.Objects;

public final class OnGlobalLayoutAnimator implements ViewTreeObserver.OnGlobalLayoutListener {

    public final ViewGroup container;

    public final BottomSheetDialog dialog;

    public OnGlobalLayoutAnimator(ViewGroup container, BottomSheetDialog dialog) {
        this.container = container;
        this.dialog = dialog;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first, so the animation runs only on the first layout pass and not on each later
        // one.
        this.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int childCount = this.container.getChildCount();
        long delay = 0;
        for (int i = 0; i < childCount; i++) {
            View child = this.container.getChildAt(i);
            // Widths are known only after layout, which is why this runs in a global layout
            // callback; a child 300 px wide starts at -300 px.
            child.setTranslationX(-((float) child.getWidth()));
            child.setAlpha(0f);
            // With three container children the delays are 0, 80 and 160 ms, so the next view
            // starts at 240 ms.
            child.animate().translationX(0f).alpha(1f).setStartDelay(delay);
            delay += 80;
        }

        // Children of the header (w2058) continue the same delay sequence, so they fade in only after every
        // container child has started.
        ViewGroup header = this.dialog.findViewById(R.id.w2058);
        // Throws NullPointerException if the dialog has no header view with this id.
        Objects.requireNonNull(header);
        int headerChildCount = header.getChildCount();
        for (int i = 0; i < headerChildCount; i++) {
            View child = header.getChildAt(i);
            child.setAlpha(0f);
            child.animate().alpha(1f).setStartDelay(delay);
            delay += 80;
        }
    }
}
