/*
 * Resolves a view for a delegated property by calling the wrapped finder with the owner object and
 * the stored ID. A null result throws IllegalStateException naming the ID and the property, so a
 * missing view fails on first access. The second argument must be a KProperty, or the cast fails.
 */
package app.anim;

import android.view.View;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.KProperty;

public final class ViewFinder extends Lambda implements Function2 {
    public final Function2 finder;
    public final int id;

    @Override
    public Object invoke(Object thisRef, Object property) {
        View view;
        KProperty<?> kProperty = (KProperty<?>) property;
        View found = (View) this.finder.invoke(thisRef, this.id);
        if (found != null) {
            view = found;
        } else {
            throw new IllegalStateException("View ID " + this.id + " for '" + kProperty.getName() + "' not found.");
        }
        return view;
    }

    public ViewFinder(Function2 finder, int id) {
        super(2);
        this.finder = finder;
        this.id = id;
    }
}
