package app.crypto;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;

import androidx.annotation.Nullable;

import com.welvelia.volume.services.NLService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The active media sessions by package. Every access locks on {@link #sessions}.
 */
public final class MediaSessionStore {

    public final Context context;

    /**
     * Keyed by package name, so of two sessions from one package only the later in the list is
     * kept.
     */
    public final Map<String, MediaController> sessions = new HashMap<>();

    /**
     * Throws SecurityException while notification access is not granted, as the sessions are read
     * through the listener component.
     */
    public MediaSessionStore(Context context) {
        this.context = context;
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        updateSessions(manager.getActiveSessions(new ComponentName(context, NLService.class)));
    }

    /**
     * Replaces the sessions with the given list; null means none are active.
     */
    public void updateSessions(@Nullable List<MediaController> controllers) {
        synchronized (sessions) {
            // Cleared and refilled under one lock, so a reader never sees a half-built map.
            sessions.clear();
            if (controllers != null) {
                for (MediaController controller : controllers) {
                    // Null entries in the list are skipped.
                    if (controller != null) {
                        sessions.put(controller.getPackageName(), controller);
                    }
                }
            }
        }
    }
}
