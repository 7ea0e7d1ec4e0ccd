/*
 * Supplies a color resource as an Integer on each invoke. ContextCompat resolves it against the
 * captured view's context, so colors that depend on the theme follow that view's context.
 */
package app.anim;

import android.view.View;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewColorProvider extends Lambda<Integer> implements Function0<Integer> {
    public final View view;
    public final int colorResId;

    @Override
    public Integer invoke() {
        return ContextCompat.getColor(view.getContext(), colorResId);
    }

    public ViewColorProvider(View view, int colorResId) {
        super(0);
        this.view = view;
        this.colorResId = colorResId;
    }
}
