package app.anim;

import android.view.View;

import g.q.b.p;

public final class ViewFinderFunction extends g.q.c.i implements p<View, Integer, View> {
    public static final ViewFinderFunction INSTANCE = new ViewFinderFunction();

    @Override
    public Object b(Object view, Object id) {
        // Searches only the view's own subtree and returns null when the id is absent.
        return ((View) view).findViewById(((Number) id).intValue());
    }

    public ViewFinderFunction() {
        super(2);
    }
}
