/*
 * Maps each text view to the dimen resource its size comes from. Running updateRunnable re-reads
 * each dimen from the current resources, so a new font scale or density takes effect.
 */
package app.gradient;

import android.content.Context;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text views with their text-size dimens, re-applied after a configuration change.
 */
public class ViewCache {
    public final Context context;
    public final ArrayMap<TextView, Integer> views = new ArrayMap<>();

    public final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < views.size(); i++) {
                // The size is set in pixels because getDimensionPixelSize has already applied
                // scaling; setting it in sp would scale it twice.
                views.keyAt(i).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context.getResources().getDimensionPixelSize(views.valueAt(i)));
            }
        }
    };

    public ViewCache(Context context) {
        this.context = context;
    }
}
