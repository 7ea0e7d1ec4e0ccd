package app.anim;

import android.app.Activity;
import android.view.View;

import kotlin.jvm.functions.Function2;

public final class ActivityViewFinder extends kotlin.jvm.internal.Lambda<View> implements Function2<Activity, Integer, View> {
    public static final ActivityViewFinder INSTANCE = new ActivityViewFinder();

    @Override
    public View invoke(Activity activity, Integer id) {
        // Searches the activity's window content. A missing id yields null, which the caller must
        // handle.
        return ((Activity) activity).findViewById(((Number) id).intValue());
    }

    public ActivityViewFinder() {
        super(2);
    }
}
