package app.anim;

import android.app.Activity;
import android.view.View;

import g.q.b.p;

public final class ActivityViewFinder extends g.q.c.i implements p<Activity, Integer, View> {
    public static final ActivityViewFinder INSTANCE = new ActivityViewFinder();

    @Override
    public Object b(Object activity, Object id) {
        // Searches the activity's window content. A missing id yields null, which the caller must
        // handle.
        return ((Activity) activity).findViewById(((Number) id).intValue());
    }

    public ActivityViewFinder() {
        super(2);
    }
}
