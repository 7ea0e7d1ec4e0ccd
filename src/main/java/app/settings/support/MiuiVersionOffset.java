package app.settings.support;

import android.os.SystemProperties;

/**
 * Supplies a float chosen from the ro.miui.ui.version.name property, read again on every invoke.
 */
public final class MiuiVersionOffset extends g.q.c.i implements g.q.b.a_2<Float> {
    public static final MiuiVersionOffset INSTANCE = new MiuiVersionOffset();

    @Override // g.q.b.a_2
    public Float invoke() {
        String str = SystemProperties.get("ro.miui.ui.version.name");
        // Yields the 306 branch when g.v.j.b matches "11" against the version name, otherwise the
        // 236 branch.
        return Float.valueOf(g.v.j.b(str, "11", false, 2) ? a.b.b.a.a_2.b(1, 306.0f) : a.b.b.a.a_2.b(1, 236.0f));
    }

    public MiuiVersionOffset() {
        super(0);
    }
}
