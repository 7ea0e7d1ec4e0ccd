/*
 * Kotlin two-argument function object that looks up a view by resource ID in an activity. The
 * shared INSTANCE holds no state and passes findViewById's result through, null included.
 */
package app.anim;

import android.app.Activity;
import android.view.View;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class ActivityViewFinder extends Lambda<View> implements Function2<Activity, Integer, View> {
    public static final ActivityViewFinder INSTANCE = new ActivityViewFinder();

    @Override
    public View invoke(Activity activity, Integer id) {
        return activity.findViewById(id);
    }

    public ActivityViewFinder() {
        super(2);
    }
}
