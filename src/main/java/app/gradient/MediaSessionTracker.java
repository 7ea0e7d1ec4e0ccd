/*
 * Keeps one SessionRecord per active media session and reports to Callbacks the sessions whose
 * playback is remote. When sessionListener fires, it posts message 1, and the handler then
 * re-reads the active list through the notification listener component and diffs it against the
 * records. New sessions get a callback registered on the handler's looper. Dropped sessions are
 * unregistered and reported removed if they had been reported remote. destroy removes the
 * listener, unregisters every record and clears pending work.
 */
package app.gradient;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvelia.volume.services.NLService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows the active media sessions and reports those that play on a remote device, so their
 * volume can be shown and changed like a stream.
 */
public class MediaSessionTracker {

    public final Context context;
    public final MediaSessionManager sessionManager;
    // Asking through the app's own notification listener needs no MEDIA_CONTENT_CONTROL.
    public final ComponentName componentName;
    public final Callbacks callbacks;
    public final Handler handler;
    public final MediaSessionManager.OnActiveSessionsChangedListener sessionListener;
    public boolean active;

    /**
     * Keyed by session token, so a fresh controller for the same session maps onto its existing
     * record.
     */
    private final Map<MediaSession.Token, SessionRecord> records = new ConcurrentHashMap<>();

    public MediaSessionTracker(Context context, Looper looper, Callbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
        sessionManager = context.getSystemService(MediaSessionManager.class);
        componentName = new ComponentName(context, NLService.class);
        // Messages and the controller callbacks registered with this handler run on the given
        // looper, so updates to the records happen on that one thread.
        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                    updateSessions(sessionManager.getActiveSessions(componentName));
            }
        };
        // The received list is ignored; the handler queries the active sessions itself.
        sessionListener = controllers -> handler.sendEmptyMessage(1);
    }

    private void updateSessions(List<MediaController> controllers) {
        // Starts with every known token marked gone; each token still active is struck off in the
        // loop, so what remains are sessions that ended.
        Set<MediaSession.Token> gone = new HashSet<>(records.keySet());
        for (MediaController controller : controllers) {
            MediaSession.Token token = controller.getSessionToken();
            gone.remove(token);
            SessionRecord record = records.get(token);
            // Only a new token gets a record and a registered callback, so one session is never
            // registered twice.
            if (record == null) {
                record = new SessionRecord(controller);
                records.put(token, record);
                controller.registerCallback(record, handler);
            }
            // Runs for new and existing sessions alike, so a switch between local and remote
            // playback is picked up on every list change.
            record.update(controller.getPlaybackInfo());
        }
        for (MediaSession.Token token : gone) {
            SessionRecord record = records.remove(token);
            // sentRemote decides whether the callbacks hear of the removal; a session that was
            // only ever local leaves silently.
            record.controller.unregisterCallback(record);
            if (record.sentRemote)
                callbacks.onRemoteRemoved(token);
        }
    }

    /**
     * Tokens without a record are ignored; the volume is set with no flags.
     */
    public void setVolume(MediaSession.Token token, int level) {
        SessionRecord record = records.get(token);
        if (record != null)
            record.controller.setVolumeTo(level, 0);
    }

    public void destroy() {
        // Removes the listener and unregisters each record before clearing the map, then drops any
        // pending message 1 so no refresh runs afterwards.
        active = false;
        sessionManager.removeOnActiveSessionsChangedListener(sessionListener);
        for (SessionRecord record : records.values())
            record.controller.unregisterCallback(record);
        records.clear();
        handler.removeCallbacksAndMessages(null);
    }

    // The app's label names the session; its package when it has none.
    private String getControllerName(MediaController controller) {
        PackageManager pm = context.getPackageManager();
        String pkg = controller.getPackageName();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            String label = String.valueOf(info.loadLabel(pm)).trim();
            // A label that trims to empty falls through to the package name, as does a package the
            // manager cannot find.
            if (label.length() > 0)
                return label;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return pkg;
    }

    /**
     * Per-session state, plus the callback that receives this session's audio-info changes on the
     * handler's thread.
     */
    private final class SessionRecord extends MediaController.Callback {
        final MediaController controller;
        final String name;
        // Whether the callbacks know this session as a remote stream
        boolean sentRemote;

        SessionRecord(MediaController controller) {
            this.controller = controller;
            // The name is looked up once, when the record is created.
            name = getControllerName(controller);
        }

        void update(MediaController.PlaybackInfo info) {
            MediaSession.Token token = controller.getSessionToken();
            // Null playback info counts as local, so it ends a remote report just as a local
            // playback type does.
            boolean remote = info != null
                    && info.getPlaybackType() == MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE;
            // onRemoteUpdate is sent on every update while remote, but onRemoteRemoved only on the
            // remote-to-local change. For example, remote, remote, local sends update, update,
            // removed.
            if (remote) {
                callbacks.onRemoteUpdate(token, name, info);
                sentRemote = true;
            } else if (sentRemote) {
                callbacks.onRemoteRemoved(token);
                sentRemote = false;
            }
        }

        /**
         * After the refresh, a session that is still remote also gets onRemoteVolumeChanged with
         * flags 0; one that just turned local only gets the removal from update.
         */
        @Override
        public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
            update(info);
            if (sentRemote)
                callbacks.onRemoteVolumeChanged(controller.getSessionToken(), 0);
        }
    }

    /**
     * Its methods are called from the handler's looper, both by updateSessions and by the record
     * callbacks.
     */
    public interface Callbacks {
        void onRemoteUpdate(MediaSession.Token token, String name, MediaController.PlaybackInfo info);

        void onRemoteRemoved(MediaSession.Token token);

        void onRemoteVolumeChanged(MediaSession.Token token, int flags);
    }
}
