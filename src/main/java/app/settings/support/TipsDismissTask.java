/*
 * Runnable that calls dismiss on the given TipsLayout.DismissAction with the captured view, so a
 * dismissal can be posted and run later.
 */
package app.settings.support;

import android.view.View;

import com.welvelia.volume.app.TipsLayout;

public final class TipsDismissTask implements Runnable {

    public final TipsLayout.DismissAction action;

    public final View view;

    public TipsDismissTask(TipsLayout.DismissAction action, View view) {
        this.action = action;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.action.dismiss(this.view);
    }
}
