/*
 * Runs once after the next layout pass, moving the row's panel down to the status bar height plus
 * a 4dp margin.
 */
package app.volume.slider;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewTreeObserver;

public final class CutoutTranslationLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ExpandableVolumeRow owner;

    public CutoutTranslationLayoutListener(ExpandableVolumeRow expandableVolumeRow) {
        this.owner = expandableVolumeRow;
    }

    @SuppressLint({"NewApi"})
    @Override
    public void onGlobalLayout() {
        // Removed first so later layouts don't re-run this and restart the animation.
        this.owner.panel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // The cutout query needs API 28. Without a cutout, the status bar height already stored on
        // the row is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && owner.panel.getRootWindowInsets().getDisplayCutout() != null) {
            owner.statusBarHeight = ExpandedPanel.Companion.statusBarHeight(owner.context.getResources());
        }
        // For example, a 72px status bar at density 3.0 gives 72 + 12 = 84px.
        float newTranslationY = owner.statusBarHeight + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, Resources.getSystem().getDisplayMetrics());
        // Skipping an unchanged value avoids starting an animation that goes nowhere.
        if (owner.panel.getTranslationY() != newTranslationY) {
            owner.panel.animate().translationY(newTranslationY).start();
        }
    }
}
