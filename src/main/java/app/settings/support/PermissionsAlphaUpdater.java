/*
 * Maps an animation progress value to the alpha of the PermissionsLayout content.
 */
package app.settings.support;

import com.welvelia.volume.app.PermissionsLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PermissionsAlphaUpdater extends Lambda<Unit> implements Function1<Float, Unit> {
    public final PermissionsLayout layout;

    @Override // Function1
    public Unit invoke(Float progress) {
        // Alpha is 2p − 1: progress 0.5 gives 0 and 1 gives 1, so the content appears only in the
        // second half, and values below 0.5 give a negative alpha.
        PermissionsLayout.content(this.layout).setAlpha((progress.floatValue() * 2.0f) - 1.0f);
        return Unit.INSTANCE;
    }

    public PermissionsAlphaUpdater(PermissionsLayout layout) {
        super(1);
        this.layout = layout;
    }
}
