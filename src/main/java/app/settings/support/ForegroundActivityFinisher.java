/*
 * Runnable that finishes the ForegroundActivity captured at construction, so closing can be posted
 * and run later.
 */
package app.settings.support;

import com.welvelia.volume.app.ForegroundActivity;

public final class ForegroundActivityFinisher implements Runnable {

    public final ForegroundActivity activity;

    public ForegroundActivityFinisher(ForegroundActivity foregroundActivity) {
        this.activity = foregroundActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.finish();
    }
}
