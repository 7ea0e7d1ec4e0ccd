/*
 * Supplies a dimension resource as a Float on each invoke. It resolves through the captured view's
 * context, reading the resource again every time and returning pixels.
 */
package app.anim;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewDimensionProvider extends Lambda<Float> implements Function0<Float> {
    public final View view;
    public final int dimenResId;

    @Override
    public Float invoke() {
        return view.getContext().getResources().getDimension(dimenResId);
    }

    public ViewDimensionProvider(View view, int dimenResId) {
        super(0);
        this.view = view;
        this.dimenResId = dimenResId;
    }
}
