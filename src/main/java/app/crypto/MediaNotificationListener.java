/*
 * Receives notification events, keeps only those tied to a media session with a media-style
 * layout, and forwards them to the media handler. The constructor starts a background handler
 * thread and builds the session store and handler on its looper. It also gives the volume dialog
 * host a panel controller that draws the panel. Each accepted notification becomes the current key
 * and is queued as a post task; when that key is removed, the panel is hidden. The session map is
 * locked on itself whenever it is read or written here.
 */
package app.crypto;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.gradient.VolumeDialogController;
import com.welvelia.volume.services.NLService;

import java.util.List;

/**
 * An intermediate class to talk with the lower-level {@link MediaNotificationHandler}, {@link MediaSessionStore}
 * and {@link MediaPanelController}
 *
 * @see app.gradient.VolumeDialogController
 */
public class MediaNotificationListener implements NLService.NotificationListenerCallback {

    public final Looper looper;

    public final MediaNotificationHandler mediaManager;
    public final MediaSessionStore sessionStore;
    public final VolumeDialogController host;

    @SuppressLint("NewApi")
    public MediaSessionManager sessionManager;

    @SuppressLint("NewApi")
    public final MediaSessionManager.OnActiveSessionsChangedListener sessionsListener
            = new MediaSessionManager.OnActiveSessionsChangedListener() {
        @Override
        public void onActiveSessionsChanged(@Nullable List<MediaController> controllers) {
            // Passes the platform's active controller list to the store; the list may be null.
            sessionStore.updateSessions(controllers);
        }
    };

    public MediaNotificationListener(Context context, VolumeDialogController host) {
        HandlerThread mediaThread = new HandlerThread("VolMediaBg",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread is started first because getLooper returns null for a thread that is not
        // running.
        mediaThread.start();

        this.looper = mediaThread.getLooper();

        // Initialize the session store and behavior
        this.sessionStore = new MediaSessionStore(context);
        // Work is routed through a MainThreadExecutor bound to the background looper, and the
        // context's main-thread executor is passed alongside it.
        this.mediaManager = new MediaNotificationHandler(context, sessionStore,
                new MainThreadExecutor(looper), ContextCompat.getMainExecutor(context));

        // Store local host
        this.host = host;

        // Initialize the media panel controller lower-down the hierarchy
        host.setMediaCallback(new MediaPanelController(context, sessionStore, mediaManager));
    }

    @SuppressLint("NewApi")
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        boolean hasSession;
        synchronized (sessionStore.sessions) {
            hasSession = sessionStore.sessions.containsKey(sbn.getPackageName());
        }
        // A package that already has a stored controller skips the token lookup.
        if (!hasSession) {
            // Get the session from the notification
            MediaSession.Token token = (MediaSession.Token) sbn.getNotification().extras
                    .getParcelable(Notification.EXTRA_MEDIA_SESSION);
            if (token != null) {
                MediaController controller = new MediaController(sessionStore.context, token);
                // Only controllers that report a playback state are stored; a token without one
                // leaves the notification ignored.
                if (controller.getPlaybackState() != null) {
                    synchronized (sessionStore.sessions) {
                        sessionStore.sessions.put(sbn.getPackageName(), controller);
                    }
                    hasSession = true;
                }
            }
        }

        // Validate
        if (!hasSession) {
            return;
        }

        // Try to detect the type of media notification from the template
        Notification notif = sbn.getNotification();
        String template = notif.extras.getString(Notification.EXTRA_TEMPLATE, "");
        // Without custom content views, the template name must contain Media. With custom views,
        // the notification must have no actions and must not use a template ending in
        // DecoratedCustomViewStyle, so such a template is rejected.
        boolean isMediaStyle = notif.contentView == null && notif.bigContentView == null
                ? template.contains("Media")
                : notif.actions == null && !template.endsWith("DecoratedCustomViewStyle");
        if (!isMediaStyle) {
            return;
        }

        // Remember the shown notification and process it on the executor
        mediaManager.currentKey = sbn.getKey();
        // The key is stored on the calling thread before queuing, so onNotificationRemoved can
        // match it even before the queued task runs.
        mediaManager.executor.execute(new NotificationPostTask(mediaManager, sbn));
    }

    @Override
    public void onNotificationsPosted(StatusBarNotification[] sbns) {
        // A null batch is ignored; each entry goes through the single-notification path.
        if (sbns == null) return;

        for (StatusBarNotification sbn : sbns) {
            onNotificationPosted(sbn);
        }

    }

    @Override
    public void onNotificationRemoved(@NonNull String key) {
        // Hide the panel when its notification goes away
        if (key.equals(mediaManager.currentKey)) {
            // Only the tracked notification hides the panel, and clearing the key makes a repeated
            // removal a no-op.
            mediaManager.callback.onHidden();
            mediaManager.currentKey = null;
        }
    }
}
