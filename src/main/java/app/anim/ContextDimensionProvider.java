package app.anim;

import android.content.Context;

import kotlin.jvm.functions.Function0;

public final class ContextDimensionProvider extends kotlin.jvm.internal.Lambda<Float> implements Function0<Float> {
    public final /* synthetic */ Context $this_dimen;
    public final /* synthetic */ int $dimenResId;

    @Override
    public Float invoke() {
        // Resolved from the held context's resources on each invoke and returned as a float pixel
        // value.
        return $this_dimen.getResources().getDimension($dimenResId);
    }

    public ContextDimensionProvider(Context context, int dimenResId) {
        super(0);
        $this_dimen = context;
        $dimenResId = dimenResId;
    }
}
