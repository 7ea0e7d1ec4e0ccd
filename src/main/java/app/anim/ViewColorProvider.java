package app.anim;

import android.view.View;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;

/**
 * Reads through the view's current context on every invoke, so nothing is resolved at
 * construction.
 */
public final class ViewColorProvider extends kotlin.jvm.internal.Lambda<Integer> implements Function0<Integer> {
    public final /* synthetic */ View $this_color;
    public final /* synthetic */ int $colorResId;

    @Override
    public Integer invoke() {
        return ContextCompat.getColor($this_color.getContext(), $colorResId);
    }

    public ViewColorProvider(View view, int colorResId) {
        super(0);
        $this_color = view;
        $colorResId = colorResId;
    }
}
