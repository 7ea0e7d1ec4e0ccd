package app.anim;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ViewDimensionProvider extends kotlin.jvm.internal.Lambda<Float> implements Function0<Float> {
    public final /* synthetic */ View $this_dimen;
    public final /* synthetic */ int $dimenResId;

    @Override
    public Float invoke() {
        // getDimension converts to pixels for the current display metrics and is looked up again
        // on every invoke.
        return $this_dimen.getContext().getResources().getDimension($dimenResId);
    }

    public ViewDimensionProvider(View view, int dimenResId) {
        super(0);
        $this_dimen = view;
        $dimenResId = dimenResId;
    }
}
