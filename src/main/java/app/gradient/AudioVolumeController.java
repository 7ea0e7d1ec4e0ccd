/*
 * Keeps one RowState snapshot of the panel's streams, ringer mode and Do Not Disturb policy,
 * rebuilt on a single HandlerThread from AudioManager, the notification policy and system
 * settings. Broadcasts, the brightness observer and messages 1, 3, 11 and 16 on workerHandler
 * trigger reads. Each state change goes through ListenerRegistry, which posts a fresh copy to
 * every dialog's handler. Setters apply a change directly and then post message 3 so the dialogs
 * see the result. TokenResolver adds remote media sessions as rows numbered from 100, and row 50
 * is screen brightness while setCustomStreamEnabled(true) is in effect.
 */
package app.gradient;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import com.welvelia.volumo.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Reads the audio state on a worker thread and hands it to the registered dialogs, and applies
 * their volume, ringer and stream changes.
 */
public class AudioVolumeController implements RowConfig {

    public static final String TAG = "AudioVolumeController";

    /**
     * Passed with every vibration from vibrate and vibrateDefault.
     */
    public static final AudioAttributes VIBRATION_ATTRIBUTES = new AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .build();

    // The panel's local streams and their row names
    private static final int[] STREAMS = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_ALARM, AudioManager.STREAM_VOICE_CALL,
            AudioManager.STREAM_BLUETOOTH_SCO, AudioManager.STREAM_SYSTEM};
    /**
     * Parallel to STREAMS by index: readStateW pairs STREAMS[i] with STREAM_NAMES[i], so a stream
     * added to one array needs its name at the same index in the other.
     */
    private static final int[] STREAM_NAMES = {R.string.stream_media, R.string.stream_ring,
            R.string.stream_notification, R.string.stream_alarm, R.string.stream_call,
            R.string.stream_bluetooth, R.string.stream_system};

    // The service itself, not the application context
    public final Context context;
    public final AudioManager audioManager;
    public final Vibrator vibrator;
    /**
     * Read once at construction; it also covers a missing vibrator service, so the vibrate methods
     * never touch a null vibrator.
     */
    public final boolean hasVibrator;
    public final HandlerThread workerThread;
    /**
     * Runs the receiver, the brightness observer and every message, so local stream reads happen
     * on this one thread.
     */
    public final Handler workerHandler;
    /**
     * Set by destroy(); setters check it so they stop posting to the quitting worker.
     */
    public boolean destroyed;
    /**
     * The single mutable snapshot; dialogs only ever receive copies made in
     * ListenerRegistry.onStateChanged.
     */
    public final RowConfig.RowState streamStates = new RowConfig.RowState();
    public final ListenerRegistry registry = new ListenerRegistry();
    /**
     * Assigned from outside and may stay null; destroy() shuts it down when present.
     */
    public MediaSessionTracker sessionTracker;
    /**
     * Assigned from outside; while null, volume changes for rows 100 and up are dropped.
     */
    public TokenResolver tokenResolver;

    private final NotificationManager notificationManager;
    // Stream 50, the screen brightness row
    private volatile boolean customStreamEnabled;
    /**
     * Registered only while the brightness row is enabled; delivers onChange on workerHandler.
     */
    private final ContentObserver brightnessObserver;

    /**
     * Registered with workerHandler, so onReceive runs on the worker. Screen-off and
     * close-system-dialogs dismiss the dialogs; every other registered action re-reads the state.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                registry.onDismissRequested();
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // The service sends this itself to close the system panel and must not close ours.
                if (!intent.getBooleanExtra("noRespond", false))
                    registry.onDismissRequested();
            } else {
                updateStateW();
            }
        }
    };

    /**
     * No state is read here: streamStates stays empty until the first broadcast, observer change
     * or message reaches the worker.
     */
    public AudioVolumeController(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        hasVibrator = vibrator != null && vibrator.hasVibrator();
        workerThread = new HandlerThread(TAG);
        // The thread must be started before its looper can back workerHandler.
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // readStateW runs before activeStream is set, and listeners get the state
                    // before the show request, so a dialog shows up to date. For example,
                    // showVolumeUi(STREAM_MUSIC, FLAG_SHOW_UI) marks music active, then shows;
                    // without FLAG_SHOW_UI it is only a refresh.
                    case 1: // volume changed; arg1 stream, arg2 flags
                        boolean showUi = (msg.arg2 & AudioManager.FLAG_SHOW_UI) != 0;
                        readStateW();
                        if (showUi)
                            streamStates.activeStream = msg.arg1;
                        registry.onStateChanged(streamStates);
                        if (showUi)
                            registry.onShowRequested();
                        break;
                    // Posted by the setters after they apply a change.
                    case 3: // get state
                        updateStateW();
                        break;
                    // Changes only the active row, without re-reading the system.
                    case 11: // set active stream
                        streamStates.activeStream = msg.arg1;
                        registry.onStateChanged(streamStates);
                        break;
                    case 16: // captions component state
                        registry.onCaptionsComponentStateChanged(isCaptionsServicePresent());
                        break;
                }
            }
        };
        brightnessObserver = new ContentObserver(workerHandler) {
            @Override
            public void onChange(boolean selfChange) {
                updateStateW();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.VOLUME_CHANGED_ACTION);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(AudioManager.STREAM_MUTE_CHANGED_ACTION);
        filter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
        filter.addAction(NotificationManager.ACTION_NOTIFICATION_POLICY_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // No broadcast permission is required, and delivery is on the worker thread.
        context.registerReceiver(receiver, filter, null, workerHandler);
    }

    private void updateStateW() {
        readStateW();
        registry.onStateChanged(streamStates);
    }

    /**
     * Get-or-create, so a row's LabelInfo survives between reads and fields readStateW never
     * writes, such as dynamic and remoteLabel, keep their values.
     */
    private RowConfig.LabelInfo streamStateW(int stream) {
        RowConfig.LabelInfo info = streamStates.states.get(stream);
        if (info == null) {
            info = new RowConfig.LabelInfo();
            streamStates.states.put(stream, info);
        }
        return info;
    }

    private void readStateW() {
        for (int i = 0; i < STREAMS.length; i++) {
            int stream = STREAMS[i];
            RowConfig.LabelInfo info = streamStateW(stream);
            info.nameRes = STREAM_NAMES[i];
            // Each read overwrites every field it sets on all local rows in STREAMS.
            info.muted = audioManager.isStreamMute(stream);
            // A muted stream reads 0; the row keeps the level it returns to.
            info.level = info.muted ? audioManager.getLastAudibleStreamVolume(stream)
                    : audioManager.getStreamVolume(stream);
            // getStreamMinVolume exists only from P; earlier releases use 0 as the minimum.
            info.levelMin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? audioManager.getStreamMinVolume(stream) : 0;
            info.levelMax = audioManager.getStreamMaxVolume(stream);
            info.muteSupported = audioManager.isStreamAffectedByMute(stream);
            // Only the music row can show Bluetooth routing.
            info.routedToBluetooth = stream == AudioManager.STREAM_MUSIC && audioManager.isBluetoothA2dpOn();
        }
        if (customStreamEnabled) {
            // Brightness: level 0..255, "muted" while it is automatic
            ContentResolver resolver = context.getContentResolver();
            RowConfig.LabelInfo info = streamStateW(50);
            info.nameRes = R.string.stream_brightness;
            // Falls back to 0 when the setting cannot be read.
            info.level = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0);
            info.levelMin = 0;
            info.levelMax = 255;
            info.muted = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            info.muteSupported = true;
        } else {
            // Dropping the row makes it disappear from the next copy the dialogs receive.
            streamStates.states.remove(50);
        }
        streamStates.ringerMode = audioManager.getRingerMode();
        // Read by its global setting name; 0 when the setting is absent.
        streamStates.zenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode", 0);
        NotificationManager.Policy policy = notificationManager.getNotificationPolicy();
        // With no policy, the disallow flags keep their previous values.
        if (policy != null) {
            // Example: allowing only alarms on P or later gives disallowRinger true,
            // disallowAlarms false, and disallowMedia and disallowSystem true.
            int allowed = policy.priorityCategories;
            // Ringer sounds are all silenced when no calling or messaging category breaks through.
            streamStates.disallowRinger = (allowed & (NotificationManager.Policy.PRIORITY_CATEGORY_REMINDERS
                    | NotificationManager.Policy.PRIORITY_CATEGORY_EVENTS
                    | NotificationManager.Policy.PRIORITY_CATEGORY_MESSAGES
                    | NotificationManager.Policy.PRIORITY_CATEGORY_CALLS
                    | NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS)) == 0;
            // These categories exist from P on; before P priority mode let them through.
            boolean pie = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
            streamStates.disallowAlarms = pie && (allowed & NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) == 0;
            streamStates.disallowMedia = pie && (allowed & NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA) == 0;
            streamStates.disallowSystem = pie && (allowed & NotificationManager.Policy.PRIORITY_CATEGORY_SYSTEM) == 0;
        }
    }

    // Live Caption needs the captions service the system names in its config.
    private boolean isCaptionsServicePresent() {
        // A missing resource gives id 0, and a malformed name unflattens to null; both report
        // false. The service counts as present only if the package manager resolves it.
        Resources system = Resources.getSystem();
        int id = system.getIdentifier("config_defaultSystemCaptionsManagerService", "string", "android");
        ComponentName component = id == 0 ? null : ComponentName.unflattenFromString(system.getString(id));
        if (component == null)
            return false;
        try {
            context.getPackageManager().getServiceInfo(component, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Callable from any thread: stream goes in arg1 and flags in arg2 of message 1. TokenResolver
     * uses it for remote ids too.
     */
    public void showVolumeUi(int stream, int flags) {
        workerHandler.obtainMessage(1, stream, flags).sendToTarget();
    }

    /**
     * Always a level: 50 is the screen brightness, 100 and up are remote sessions.
     */
    public void setStreamVolume(int stream, int level) {
        // Writing system settings needs permission; when it is refused the failure is logged and
        // nothing changes.
        if (stream == 50) {
            try {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
            } catch (SecurityException e) {
                Log.w(TAG, "No permission to change the brightness", e);
            }
        } else if (stream >= 100) {
            if (tokenResolver != null)
                tokenResolver.setStreamVolume(stream, level);
        } else {
            // Flags 0 so the system shows none of its own volume UI.
            audioManager.setStreamVolume(stream, level, 0);
        }
        // The refresh makes dialogs show the applied level; it is skipped once the worker has
        // quit.
        if (!destroyed)
            workerHandler.sendEmptyMessage(3);
    }

    /**
     * No refresh is posted here: the RINGER_MODE_CHANGED broadcast reaches the receiver and
     * re-reads the state.
     */
    public void setRingerMode(int ringerMode) {
        try {
            audioManager.setRingerMode(ringerMode);
        } catch (SecurityException e) {
            // Leaving Do Not Disturb needs notification policy access.
            Log.w(TAG, "No access to change the ringer mode", e);
        }
    }

    public void selectStream(int stream) {
        // Handled as message 11 on the worker, which only switches the active row.
        workerHandler.obtainMessage(11, stream, 0).sendToTarget();
    }

    /**
     * Brightness has no mute: "muted" is the automatic mode, so this switches it.
     */
    public void toggleCustomStreamMute(boolean muted) {
        // The argument is the current state, and the opposite is written. For example, true
        // (automatic) switches to manual. The mode observer then refreshes the row while it is
        // enabled.
        try {
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    muted ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                            : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to change the brightness mode", e);
        }
    }

    public void setCustomStreamEnabled(boolean enabled) {
        ContentResolver resolver = context.getContentResolver();
        if (enabled) {
            // One observer watches both brightness and mode, so a single unregister removes both.
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
                    false, brightnessObserver);
            resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE),
                    false, brightnessObserver);
        } else {
            resolver.unregisterContentObserver(brightnessObserver);
        }
        // Set after the observer is registered, then message 3 adds or removes row 50 in the next
        // copy.
        customStreamEnabled = enabled;
        if (!destroyed)
            workerHandler.sendEmptyMessage(3);
    }

    public void vibrate(VibrationEffect effect) {
        // Does nothing on devices without a vibrator.
        if (hasVibrator)
            vibrator.vibrate(effect, VIBRATION_ATTRIBUTES);
    }

    // Before P there are no predefined effects.
    public void vibrateDefault() {
        // A fixed 50 ms pulse.
        if (hasVibrator)
            vibrator.vibrate(50, VIBRATION_ATTRIBUTES);
    }

    // Called after an interesting configuration change: the dialogs rebuild their views.
    public void rebuildDialogs() {
        registry.onConfigurationChanged();
    }

    public void destroy() {
        // Set first so setters racing with shutdown stop posting. unregisterReceiver throws if
        // called twice, so destroy must run once. quitSafely still runs messages already queued.
        destroyed = true;
        context.unregisterReceiver(receiver);
        context.getContentResolver().unregisterContentObserver(brightnessObserver);
        if (sessionTracker != null)
            sessionTracker.destroy();
        workerThread.quitSafely();
    }

    /**
     * Told true when a remote row appears or updates and false when it goes away.
     */
    public interface VolumeCallback {
        void onOverrideChanged(int stream, boolean active);
    }

    /**
     * Shows each remote media session as a stream, with ids from 100 up.
     */
    public class TokenResolver implements MediaSessionTracker.Callbacks {
        private final VolumeCallback volumeCallback;
        /**
         * Token to row id. Entries are kept after onRemoteRemoved, so a returning session gets its
         * old id.
         */
        private final Map<MediaSession.Token, Integer> remoteStreams = new ConcurrentHashMap<>();
        /**
         * Counts up from 100: the first session gets 100, the second 101, and ids are never
         * reused.
         */
        private int nextStream = 100;

        public TokenResolver(VolumeCallback volumeCallback) {
            this.volumeCallback = volumeCallback;
        }

        /**
         * Returns the token's existing id or assigns the next one.
         */
        private int addStream(MediaSession.Token token) {
            Integer stream = remoteStreams.get(token);
            if (stream == null) {
                stream = nextStream++;
                remoteStreams.put(token, stream);
            }
            return stream;
        }

        @Override
        public void onRemoteUpdate(MediaSession.Token token, String name, MediaController.PlaybackInfo info) {
            // nameRes -1 makes the row use remoteLabel; dynamic marks it as a remote row. The
            // override callback fires before listeners get the new state.
            int stream = addStream(token);
            RowConfig.LabelInfo state = streamStateW(stream);
            state.dynamic = true;
            state.nameRes = -1;
            state.remoteLabel = name;
            state.levelMin = 0;
            state.levelMax = info.getMaxVolume();
            state.level = info.getCurrentVolume();
            volumeCallback.onOverrideChanged(stream, true);
            registry.onStateChanged(streamStates);
        }

        @Override
        public void onRemoteRemoved(MediaSession.Token token) {
            // Unknown tokens are ignored; if the removed row was active, no row stays active (-1).
            Integer stream = remoteStreams.get(token);
            if (stream == null)
                return;
            streamStates.states.remove(stream);
            if (streamStates.activeStream == stream)
                streamStates.activeStream = -1;
            volumeCallback.onOverrideChanged(stream, false);
            registry.onStateChanged(streamStates);
        }

        @Override
        public void onRemoteVolumeChanged(MediaSession.Token token, int flags) {
            // A new session gets its id here, then follows the same message-1 path as a local
            // volume key.
            showVolumeUi(addStream(token), flags);
        }

        /**
         * Linear search for the token holding this id. An unknown id or a missing tracker changes
         * nothing.
         */
        public void setStreamVolume(int stream, int level) {
            for (Map.Entry<MediaSession.Token, Integer> entry : remoteStreams.entrySet()) {
                if (entry.getValue() == stream) {
                    if (sessionTracker != null)
                        sessionTracker.setVolume(entry.getKey(), level);
                    return;
                }
            }
        }
    }

    /**
     * The dialogs' listeners, each called on its own handler with a copy of the state.
     */
    public static final class ListenerRegistry implements RowConfig.VolumeStateListener {
        /**
         * Listener to the handler it runs on; the concurrent map lets entries change while post
         * iterates.
         */
        public final Map<RowConfig.VolumeStateListener, Handler> callbacks = new ConcurrentHashMap<>();

        @Override
        public void onStateChanged(RowConfig.RowState state) {
            // A copy, so a dialog can compare it with the previous one while the worker goes on.
            RowConfig.RowState copy = copyOf(state);
            // One copy is made per change and shared by every listener.
            post(listener -> listener.onStateChanged(copy));
        }

        @Override
        public void onDismissRequested() {
            post(RowConfig.VolumeStateListener::onDismissRequested);
        }

        @Override
        public void onCaptionsComponentStateChanged(boolean available) {
            post(listener -> listener.onCaptionsComponentStateChanged(available));
        }

        @Override
        public void onShowRequested() {
            post(RowConfig.VolumeStateListener::onShowRequested);
        }

        @Override
        public void onConfigurationChanged() {
            post(RowConfig.VolumeStateListener::onConfigurationChanged);
        }

        /**
         * Each listener runs on its own handler, in no fixed order across listeners.
         */
        private void post(Consumer<RowConfig.VolumeStateListener> event) {
            for (Map.Entry<RowConfig.VolumeStateListener, Handler> entry : callbacks.entrySet())
                entry.getValue().post(() -> event.accept(entry.getKey()));
        }

        /**
         * Deep-copies each row's LabelInfo and the top-level fields. A field added to LabelInfo or
         * RowState must also be copied here, or dialogs never see it.
         */
        private static RowConfig.RowState copyOf(RowConfig.RowState state) {
            RowConfig.RowState copy = new RowConfig.RowState();
            for (int i = 0; i < state.states.size(); i++) {
                RowConfig.LabelInfo from = state.states.valueAt(i);
                RowConfig.LabelInfo to = new RowConfig.LabelInfo();
                to.remoteLabel = from.remoteLabel;
                to.nameRes = from.nameRes;
                to.dynamic = from.dynamic;
                to.level = from.level;
                to.levelMin = from.levelMin;
                to.levelMax = from.levelMax;
                to.muted = from.muted;
                to.muteSupported = from.muteSupported;
                to.routedToBluetooth = from.routedToBluetooth;
                copy.states.put(state.states.keyAt(i), to);
            }
            copy.ringerMode = state.ringerMode;
            copy.zenMode = state.zenMode;
            copy.disallowRinger = state.disallowRinger;
            copy.disallowAlarms = state.disallowAlarms;
            copy.disallowMedia = state.disallowMedia;
            copy.disallowSystem = state.disallowSystem;
            copy.activeStream = state.activeStream;
            return copy;
        }
    }
}
