/*
 * Zero-argument function giving a pixel length: 306 dp when the ro.miui.ui.version.name property
 * contains "11" and 236 dp otherwise, each converted through DimenUtils.
 */
package app.settings.support;

import android.os.SystemProperties;
import android.util.TypedValue;

import app.util.DimenUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class MiuiVersionOffset extends Lambda<Float> implements Function0<Float> {
    public static final MiuiVersionOffset INSTANCE = new MiuiVersionOffset();

    @Override // Function0
    public Float invoke() {
        // Read again on every invoke call, not cached.
        String version = SystemProperties.get("ro.miui.ui.version.name");
        // Yields the 306 branch when the version name contains "11", otherwise the
        // 236 branch.
        return Float.valueOf(version.contains("11") ? DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 306.0f) : DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 236.0f));
    }

    public MiuiVersionOffset() {
        // The 0 passed to Lambda is the function's arity, matching Function0.
        super(0);
    }
}
