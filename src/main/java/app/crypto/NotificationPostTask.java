/*
 * Defers one status bar notification to MediaNotificationHandler.postNotification so the listener
 * can queue it on the handler's executor instead of processing it inline.
 */
package app.crypto;

import android.service.notification.StatusBarNotification;

public final class NotificationPostTask implements Runnable {

    public final MediaNotificationHandler manager;
    public final StatusBarNotification notification;

    public NotificationPostTask(MediaNotificationHandler manager, StatusBarNotification notification) {
        this.manager = manager;
        this.notification = notification;
    }

    @Override
    public final void run() {
        manager.postNotification(notification);
    }
}
