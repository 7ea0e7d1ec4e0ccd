package app.settings.support;

import com.welvelia.volume.app.PermissionsLayout;

public final class PermissionsAlphaUpdater extends g.q.c.i implements g.q.b.l<Float, g.k> {
    public final PermissionsLayout layout;

    @Override // g.q.b.l
    public Object d(Object obj) {
        // Maps progress 0..1 to alpha -1..1, so the view stays invisible up to 0.5: 0.75 gives
        // 0.5, and 1 gives 1.
        PermissionsLayout.i(this.layout).setAlpha((((Number) obj).floatValue() * 2.0f) - 1.0f);
        return g.k.a;
    }

    public PermissionsAlphaUpdater(PermissionsLayout layout) {
        super(1);
        this.layout = layout;
    }
}
