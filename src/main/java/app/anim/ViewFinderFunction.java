/*
 * Two-argument finder with no state that searches a view's subtree for an ID. The shared INSTANCE
 * returns null when nothing matches.
 */
package app.anim;

import android.view.View;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class ViewFinderFunction extends Lambda<View> implements Function2<View, Integer, View> {
    public static final ViewFinderFunction INSTANCE = new ViewFinderFunction();

    @Override
    public View invoke(View view, Integer id) {
        return view.findViewById(id);
    }

    public ViewFinderFunction() {
        super(2);
    }
}
