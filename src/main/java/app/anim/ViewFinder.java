package app.anim;

import android.view.View;

import g.q.b.p;
import g.t.a_2;

public final class ViewFinder extends g.q.c.i implements p {
    public final /* synthetic */ p finder;
    public final /* synthetic */ int id;

    @Override
    public Object b(Object thisRef, Object property) {
        View view;
        a_2 kProperty = (g.t.f_2) property;
        // A null from the wrapped finder throws IllegalStateException with the id in the message.
        // A non-null result is returned as is.
        View found = (View) this.finder.b(thisRef, this.id);
        if (found != null) {
            view = found;
        } else {
            throw new IllegalStateException("View ID " + this.id + " for '" + kProperty.e() + "' not found.");
        }
        return view;
    }

    public ViewFinder(p finder, int id) {
        super(2);
        this.finder = finder;
        this.id = id;
    }
}
