package com.welvelia.volume.services;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Nullable;

import app.service.bridge.NotificationForwarder;

/**
 * The notification listener that feeds the media card. Being an enabled listener also gives the
 * app access to the active media sessions.
 */
public class NLService extends NotificationListenerService {

    // The connected listener, null while the system has it unbound
    public static NLService instance;

    /**
     * Only one callback is held; setting a new one replaces the old.
     */
    private NotificationListenerCallback callback;

    public interface NotificationListenerCallback {
        void onNotificationPosted(StatusBarNotification sbn);

        void onNotificationsPosted(StatusBarNotification[] sbns);

        void onNotificationRemoved(String key);
    }

    public interface ServiceEventHandler {
        void onServiceEvent(NotificationListenerCallback callback);
    }

    /**
     * A new callback first gets every notification that is already showing.
     */
    public void setCallback(@Nullable NotificationListenerCallback callback) {
        this.callback = callback;
        // Null clears the callback and sends nothing.
        if (callback != null)
            new NotificationForwarder(this).onServiceEvent(callback);
    }

    public void handleServiceEvent(NotificationListenerCallback callback) {
        // Everything already showing is delivered in one batch.
        callback.onNotificationsPosted(getActiveNotifications());
    }

    @Override
    public void onListenerConnected() {
        // Set only while the system keeps the listener connected.
        instance = this;
        // Lets the accessibility service hook up the media sessions now that access exists.
        MAccessibilityService.Companion.sendMessage(this, 4);
    }

    @Override
    public void onListenerDisconnected() {
        instance = null;
    }

    // The system calls these on the main thread, where the callback may touch views.
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // With no callback, events are dropped, not queued.
        if (callback != null)
            callback.onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Only the key is passed on, so the callback must match removals by key.
        if (callback != null)
            callback.onNotificationRemoved(sbn.getKey());
    }
}
