/*
 * Wraps one notification action as a Runnable so it can be queued and later passed to
 * MediaNotificationHandler.invokeAction.
 */
package app.crypto;

import android.app.Notification;

public final class ActionInvokeTask implements Runnable {

    public final Notification.Action action;

    public ActionInvokeTask(Notification.Action action) {
        this.action = action;
    }

    @Override
    public final void run() {
        MediaNotificationHandler.invokeAction(action);
    }
}
