/*
 * Runnable that later hands a stored click listener and its parent view group to
 * MediaNotificationHandler.performClick, so the click can be queued on an executor.
 */
package app.crypto;

import android.view.View;
import android.view.ViewGroup;

public final class ViewClickTask implements Runnable {

    public final View.OnClickListener clickListener;
    public final ViewGroup parent;

    public ViewClickTask(View.OnClickListener clickListener, ViewGroup parent) {
        this.clickListener = clickListener;
        this.parent = parent;
    }

    @Override
    public final void run() {
        MediaNotificationHandler.performClick(clickListener, parent);
    }
}
