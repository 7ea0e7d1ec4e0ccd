/*
 * Supplies a dimension resource as a Float. Each invoke reads it again from the captured context's
 * resources, so it returns the current value in pixels rather than a value fixed at construction.
 */
package app.anim;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ContextDimensionProvider extends Lambda<Float> implements Function0<Float> {
    public final Context context;
    public final int dimenResId;

    @Override
    public Float invoke() {
        return context.getResources().getDimension(dimenResId);
    }

    public ContextDimensionProvider(Context context, int dimenResId) {
        super(0);
        this.context = context;
        this.dimenResId = dimenResId;
    }
}
