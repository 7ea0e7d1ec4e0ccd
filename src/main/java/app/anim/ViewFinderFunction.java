package app.anim;

import android.view.View;

import kotlin.jvm.functions.Function2;

public final class ViewFinderFunction extends kotlin.jvm.internal.Lambda<View> implements Function2<View, Integer, View> {
    public static final ViewFinderFunction INSTANCE = new ViewFinderFunction();

    @Override
    public View invoke(View view, Integer id) {
        // Searches only the view's own subtree and returns null when the id is absent.
        return ((View) view).findViewById(((Number) id).intValue());
    }

    public ViewFinderFunction() {
        super(2);
    }
}
