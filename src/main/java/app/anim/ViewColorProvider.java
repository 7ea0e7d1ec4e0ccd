package app.anim;

import android.view.View;

import g.q.b.a_2;

/**
 * Reads through the view's current context on every invoke, so nothing is resolved at
 * construction.
 */
public final class ViewColorProvider extends g.q.c.i implements a_2<Integer> {
    public final /* synthetic */ View $this_color;
    public final /* synthetic */ int $colorResId;

    @Override
    public Object invoke() {
        return f.h.e.a_2.b($this_color.getContext(), $colorResId);
    }

    public ViewColorProvider(View view, int colorResId) {
        super(0);
        $this_color = view;
        $colorResId = colorResId;
    }
}
