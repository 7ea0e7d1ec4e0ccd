package app.anim;

import android.content.Context;

import g.q.b.a_2;

public final class ContextDimensionProvider extends g.q.c.i implements a_2<Float> {
    public final /* synthetic */ Context $this_dimen;
    public final /* synthetic */ int $dimenResId;

    @Override
    public Object invoke() {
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
