/*
 * Takes over the hardware volume keys through an accessibility service and drives the app's own
 * volume panel in place of the system one. onKeyEvent picks a stream and a step on key-down,
 * adjusts once, and posts volumeRunnable, which repeats the step every 30 ms until a limit is
 * reached; key-up cancels it. handleEvent watches window events to set ignoreEvents, which hands
 * keys back to the system, and restores savedVolume when System UI reacts. initialize must run
 * before keys are handled, since it creates audioManager, audioController and controller; release
 * tears them down, and onStartCommand routes integer messages to either. Key-down writes
 * streamType, volumeDelta and savedVolume, and the runnables posted on handler read them.
 */
package com.welvelia.volume.services

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.media.AudioSystem
import android.media.session.MediaSessionManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.os.SystemProperties
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.core.content.ContextCompat
import app.accessibility.AnalyticsService
import app.crypto.MediaNotificationListener
import app.crypto.getBooleanPref
import app.crypto.getExpandedStreams
import app.crypto.getIntPref
import app.crypto.getStringPref
import app.crypto.isAutoDarkModeEnabled
import app.crypto.isInCall
import app.crypto.isSamsungDevice
import app.crypto.dpToPx
import app.gradient.AudioVolumeController
import app.gradient.MediaSessionTracker
import app.gradient.VolumeDialogController
import app.service.bridge.ServiceFlagResetter
import app.settings.support.VolumeGestureOverlay
import app.volume.slider.IosVolumeRows
import com.welvelia.volumo.R
import app.util.DimenUtils
import java.lang.reflect.Method

class MAccessibilityService : AnalyticsService() {

    /**
     * isMiuiOrSamsung is true when isSamsungDevice() holds or the MIUI version property contains "1".
     */
    private val isMiuiOrSamsung = isSamsungDevice() || SystemProperties.get("ro.miui.ui.version.name").contains("1")
    /**
     * When isMiuiOrSamsung is true this is false, so the saved-level path applies on any SDK.
     */
    private val isPieOrLater = !isMiuiOrSamsung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    /**
     * Level seen at the previous wired-headset raise; -1 means none. It is cleared after each
     * forced raise.
     */
    private var lastVolume = -1
    /**
     * Counts presses that found the level unchanged. It is reset only after a forced raise.
     */
    private var repeatCount = 0

    /**
     * AudioManager ADJUST_* value chosen at key-down. For streams of 100 and above adjustVolume
     * adds it to the level, so ADJUST_RAISE and ADJUST_LOWER act as +1 and -1 steps.
     */
    private var volumeDelta = 0
    /**
     * Stream chosen at key-down. volumeRunnable, key-up and resetVolumeUi read it later.
     */
    private var streamType = 0
    /**
     * Nonzero while a media-session override is active; getStreamType returns it before any other
     * choice.
     */
    private var overrideStream = 0
    /**
     * Level captured at key-down on the held path, or -1 when not in use. handleEvent restores it
     * only while it is above 0, and key-up clears it.
     */
    var savedVolume = -1
    /**
     * Last known configuration orientation, used to decide whether reverseLandscape swaps the
     * keys.
     */
    private var orientation: Int = 0
    /**
     * Stream limits read at key-down. volumeRunnable stops repeating once the level equals either
     * of them.
     */
    private var minVolume = 0
    private var maxVolume = 0

    /**
     * When true and the panel window is not added, a short press adjusts nothing and only shows
     * the panel. The posted repeat still adjusts once the key is held past 350 ms.
     */
    @JvmField var noFirstPress = false
    @JvmField var preferRinger = false
    /**
     * Read on each adjusting key-down and reused by volumeRunnable for the held-key check.
     */
    private var wiredHeadsetOn = false
    @JvmField var reverseLandscape = false

    /**
     * While true, onKeyEvent returns false so the system handles the keys itself.
     */
    @JvmField var ignoreEvents = false
    /**
     * eventTime of the last non-framework event from a package other than lastPackage. It sets the
     * 400 ms window in handleEvent.
     */
    private var lastEventTime = 0L
    /**
     * One-shot request: the next System UI window whose class contains "volume" triggers the
     * captions click.
     */
    @JvmField var awaitingVolumeDialog: Boolean = false

    @JvmField var ignoredPackages: Set<String> = LinkedHashSet()
    @JvmField var lastPackage = ""

    /**
     * Key-down time on the MIUI or Samsung saved path. volumeRunnable measures the 860 ms
     * threshold from it.
     */
    private var downTime = 0L

    /**
     * These three are created in initialize and set to null in release. Many calls dereference
     * them with !!, so they must not run between release and the next initialize.
     */
    private var controller: VolumeDialogController? = null
    private var audioController: AudioVolumeController? = null
    private var audioManager: AudioManager? = null
    @JvmField var sessionMonitor: MediaNotificationListener? = null

    /**
     * Handler of the creating thread's looper. Every delayed runnable goes through it, so release
     * can drop them all with one call.
     */
    private val handler = Handler()

    /**
     * Relaunches tasks, records the orientation and attempts the hidden-API exemption, then builds
     * the controllers. Each step before initialize swallows its own failure, so a failure there
     * does not stop initialize.
     */
    override fun onServiceReady() {
        // Relaunch the app's tasks whose top activity belongs to another package
        try {
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appTask in manager.appTasks) {
                // Before M the top activity is not checked, so every non-null task is relaunched.
                // NEW_TASK is set because the start comes from a service context.
                if (appTask != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || appTask.taskInfo.topActivity?.packageName != packageName)) {
                    startActivity(appTask.taskInfo.baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                }
            }
        } catch (e: Throwable) {
        }

        // Stored here so the first key press can apply reverseLandscape before any configuration
        // change arrives.
        orientation = resources.configuration.orientation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var instance: Any? = null
            var setHiddenApiExemptions: Method? = null
            try {
                // Class.forName and Class.getDeclaredMethod are themselves fetched by reflection,
                // and VMRuntime's methods are then looked up by invoking those Method objects.
                val forName = Class::class.java.getDeclaredMethod("forName", String::class.java)
                val getDeclaredMethod =
                    Class::class.java.getDeclaredMethod("getDeclaredMethod", String::class.java, arrayOfNulls<Class<*>>(0).javaClass)
                val vmRuntimeClass = forName.invoke(null, "dalvik.system.VMRuntime") as Class<*>
                // The null argument stands for an empty parameter-type list, so this finds the
                // no-argument getRuntime.
                val getRuntime = getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null) as Method?
                setHiddenApiExemptions = getDeclaredMethod.invoke(
                    vmRuntimeClass, "setHiddenApiExemptions", arrayOf<Class<*>>(Array<String>::class.java)
                ) as Method?
                instance = getRuntime!!.invoke(null)
            } catch (ignored: Exception) {
            }
            // Both lookups must have succeeded. Any exception above leaves one of them null and
            // the invoke is skipped.
            if (instance != null && setHiddenApiExemptions != null) try {
                setHiddenApiExemptions.invoke(instance, arrayOf("L"))
            } catch (ignored: Throwable) {
            }
        }

        // Runs after the exemption attempt, so the controllers and the AudioSystem calls made
        // later run with it in place.
        initialize()
    }

    /**
     * Each branch recycles the event before it returns, and any recycle failure is ignored.
     */
    override fun handleEvent(event: AccessibilityEvent) {
        // While a level is saved, any System UI event undoes the key's change. For example, saved
        // 7 and now 6 sets the stream back to 7 with flags 0, so no system UI appears. It then
        // stops the repeat and narrows the event types again.
        if (savedVolume > 0 && "com.android.systemui" == event.packageName) {
            handler.removeCallbacks(volumeRunnable)
            try {
                audioManager!!.setStreamVolume(streamType, savedVolume, 0)
            } catch (ignored: Throwable) {
            }
            savedVolume = -1
            setEventTypesEnabled(false)
            try {
                event.recycle()
            } catch (ignored: Throwable) {
            }
            return
        }
        // Events with no class or package name are dropped before any of the gating below.
        if (event.className == null || event.packageName == null) {
            try {
                event.recycle()
            } catch (ignored: Throwable) {
            }
            return
        }
        val className = event.className!!
        // Enabling the flags makes the windows list and the view-ID lookup available to the
        // delayed runnable. The runnable runs 300 ms later on handler.
        if (awaitingVolumeDialog && "com.android.systemui" == event.packageName) {
            if (className.contains("volume", ignoreCase = true)) {
                awaitingVolumeDialog = false
                setFlagsEnabled(true)
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        // Click the captions button of the system volume dialog
                        val dialogRoot = findVolumeDialogRoot(windows)
                        // Each failure path falls back to resetVolumeUi, which also turns the
                        // flags off again. The success path turns them off itself.
                        if (dialogRoot == null) {
                            resetVolumeUi(this@MAccessibilityService)
                            return
                        }
                        val captionButtons = dialogRoot.findAccessibilityNodeInfosByViewId("com.android.systemui:id/odi_captions_icon")
                        // The root is recycled once the search is done; the nodes it found are
                        // used afterwards.
                        dialogRoot.recycle()
                        if (captionButtons.isNullOrEmpty()) {
                            resetVolumeUi(this@MAccessibilityService)
                            return
                        }
                        // Only the first match is clicked, and clickNode recycles it. On success
                        // system dialogs are closed with a noRespond extra and the panel syncs its
                        // captions state.
                        if (clickNode(captionButtons[0])) {
                            sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("noRespond", true))
                            controller!!.panel!!.syncCaptionsState()
                            setFlagsEnabled(false)
                        } else {
                            resetVolumeUi(this@MAccessibilityService)
                        }
                    }
                }, 300)
            }
        }
        // Ignored packages, the three listed activities and any class containing "camera" set
        // ignoreEvents so the keys pass through. For the same package, ignoreEvents is cleared
        // only 400 ms or more after lastEventTime: at 350 ms it stays as it was. A new package
        // clears it unless the class is a framework one, which leaves it unchanged.
        var isFrameworkClass = false
        if (!ignoredPackages.contains(event.packageName)
            && className != "com.instagram.modal.TransparentModalActivity"
            && className != "com.whatsapp.status.playback.StatusPlaybackActivity"
            && className != "org.videolan.vlc.gui.video.VideoPlayerActivity"
            && !className.contains("camera", ignoreCase = true)
        ) {
            if (event.packageName == lastPackage) {
                if (event.eventTime - lastEventTime >= 400L) {
                    ignoreEvents = false
                }
            } else if (!(className.startsWith("com.android") || className.startsWith("android.view") || className.startsWith("android.widget")
                    || className.startsWith("android.app") || className.startsWith("androidx"))
            ) {
                ignoreEvents = false
            } else {
                isFrameworkClass = true
            }
        } else {
            ignoreEvents = true
        }
        // The timestamp moves only for non-framework events from a package other than lastPackage.
        if (!isFrameworkClass && event.packageName != lastPackage) {
            lastEventTime = event.eventTime
        }
        try {
            event.recycle()
        } catch (ignored: Throwable) {
        }
    }

    private fun adjustVolume() {
        // Stream numbers of 100 and above are not AudioManager streams, so they are routed to the
        // dialog controller. It takes a level: the key moves the one the panel's row shows (its
        // copy of the controller's state, read on this thread) by a step, in range.
        if (streamType >= 100) {
            // If the panel has no state for the stream, nothing changes. For example, level 3 with
            // ADJUST_LOWER (-1) in 0..15 becomes 2, and level 0 stays at 0.
            controller!!.panel!!.state?.states?.get(streamType)?.run {
                audioController!!.setStreamVolume(streamType, (level + volumeDelta).coerceIn(levelMin, levelMax))
            }
        } else {
            try {
                // Flags 0 adjust the stream without the system volume UI; the panel is shown
                // separately.
                audioManager!!.adjustStreamVolume(streamType, volumeDelta, 0)
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Undoes initialize. Events and flags go to 0, and the panel, overlay, host, session monitor
     * and its looper are torn down. All pending handler callbacks are dropped, which stops
     * volumeRunnable and any DelayedAction.
     */
    private fun release() {
        serviceInfo?.run {
            eventTypes = 0
            flags = 0
            // Assigning serviceInfo back is what applies the changed event types and flags to the
            // running service.
            serviceInfo = this
        }
        controller?.run {
            removeOverlay()
            panel!!.destroy()
            panel = null
            host.destroy()
        }
        sessionMonitor?.run {
            sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener)
            host.setMediaCallback(null)
            // quitSafely lets messages that are already due finish before the looper stops.
            looper.quitSafely()
        }
        handler.removeCallbacksAndMessages(null)
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener)
        audioController = null
        controller = null
        audioManager = null
        sessionMonitor = null
        // Runs after the fields are nulled, so the session setup is skipped and NLService's
        // callback is cleared with null.
        registerMediaSessions()
        if ("release" != "hmsRelease") {
            disable(this)
        }
        System.gc()
    }

    private fun initialize() {
        // Order matters: VolumeDialogController takes the AudioVolumeController built before it,
        // and the listener is registered only once controller exists.
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioController = AudioVolumeController(this)
        controller = VolumeDialogController(this, audioController!!)
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener)
        serviceInfo?.run {
            // Runs only when event types are 0, as release leaves them. It restores window-state
            // events and key filtering, which onKeyEvent needs to receive keys, and otherwise
            // keeps what the system supplied.
            if (eventTypes == 0) {
                eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
                serviceInfo = this
            }
        }
        if ("release" == "hmsRelease") return
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A refusal the user acted on disables the service again: the system hands back the
        // XML's event types and key filtering on every start.
        if (preferences.getBoolean("acc_consent", false) || !preferences.getBoolean("acc_consent_acted", false)) {
            tryEnable(this)
        } else {
            disable(this)
        }
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        if (controller != null) {
            // Dialogs are rebuilt only when controller.config.update reports a change.
            if (controller!!.config.update(config)) {
                controller!!.host.rebuildDialogs()
            }
            // Compared with the controller's own copy, so the panel size and the gesture overlay
            // layout are redone once per orientation change.
            if (controller!!.orientation != config.orientation) {
                controller!!.orientation = config.orientation
                val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                controller!!.panel!!.setExpandedSize(isLandscape)
                controller!!.skinOverlay?.run {
                    updateLayout()
                    try {
                        // A failed layout update of the gesture view is ignored.
                        windowManager.updateViewLayout(gestureView, windowParams)
                    } catch (ignored: Throwable) {
                    }
                }
            }
        }
        // Updated even when controller is null, so reverseLandscape stays correct across release
        // and initialize.
        orientation = config.orientation
    }

    /**
     * Returning true consumes the key so the system does not act on it. Keys other than the three
     * volume keys, and all keys while ignoreEvents is set or the service is released, return
     * false.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (ignoreEvents || controller == null) {
            return false
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_MUTE -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // The stream is picked once per key-down and reused by the repeat and by
                    // key-up.
                    streamType = getStreamType()
                    // The level is only remembered for volume down presses while the panel is hidden
                    val showUi: Boolean
                    // On this path the key-down keeps the current level and shows no panel, and
                    // the panel appears on key-up instead. It applies to volume down only, on
                    // pre-P, MIUI or Samsung devices, while the panel window is hidden.
                    if (isPieOrLater || event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN || controller!!.panel!!.windowAdded) {
                        savedVolume = -1
                        showUi = true
                    } else {
                        // For example, a Samsung device with the panel hidden and volume down at 7
                        // saves 7 and records downTime.
                        savedVolume = getCurrentVolume()
                        if (isMiuiOrSamsung) {
                            downTime = event.downTime
                        }
                        showUi = false
                    }
                    // Only up and down swap in landscape; mute keeps its meaning.
                    if (reverseLandscape && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_VOLUME_UP -> volumeDelta = AudioManager.ADJUST_LOWER
                            KeyEvent.KEYCODE_VOLUME_DOWN -> volumeDelta = AudioManager.ADJUST_RAISE
                            KeyEvent.KEYCODE_VOLUME_MUTE -> volumeDelta = AudioManager.ADJUST_TOGGLE_MUTE
                        }
                    } else {
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_VOLUME_UP -> volumeDelta = AudioManager.ADJUST_RAISE
                            KeyEvent.KEYCODE_VOLUME_DOWN -> volumeDelta = AudioManager.ADJUST_LOWER
                            KeyEvent.KEYCODE_VOLUME_MUTE -> volumeDelta = AudioManager.ADJUST_TOGGLE_MUTE
                        }
                    }

                    // Once the panel window is added, presses adjust even with noFirstPress set.
                    if (!noFirstPress || controller!!.panel!!.windowAdded) {
                        // Adjust volume first with flag off
                        adjustVolume()
                        wiredHeadsetOn = audioManager!!.isWiredHeadsetOn

                        // On a wired headset, raise the media volume with the UI when repeated presses leave it unchanged
                        if (wiredHeadsetOn && streamType == AudioManager.STREAM_MUSIC &&
                            volumeDelta == AudioManager.ADJUST_RAISE) {
                            val currentVolume = getCurrentVolume()
                            // For example, media held at 10 of 15 on a wired headset: each raise
                            // that still finds 10 adds a repeat. When repeatCount reaches 3, a
                            // system raise with FLAG_SHOW_UI is forced and ignoreEvents is set
                            // until ServiceFlagResetter runs 1200 ms later.
                            if (currentVolume == lastVolume) {
                                repeatCount++
                                var streamMaxVolume = -1
                                try {
                                    // If the maximum cannot be read it stays -1, which never
                                    // equals a level, so only the repeat count decides.
                                    streamMaxVolume = audioManager!!.getStreamMaxVolume(streamType)
                                } catch (ignored: Throwable) {
                                }
                                if (currentVolume != streamMaxVolume && repeatCount > 2) {
                                    handler.removeCallbacks(volumeRunnable)
                                    savedVolume = -1
                                    ignoreEvents = true
                                    handler.postDelayed(ServiceFlagResetter(this), 1200)
                                    try {
                                        audioManager!!.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                                    } catch (ignored: Throwable) {
                                    }
                                    lastVolume = -1
                                    repeatCount = 0
                                } else {
                                    lastVolume = currentVolume
                                }
                            } else {
                                lastVolume = currentVolume
                            }
                        }
                    }

                    // Mute presses and presses that just forced a raise do not repeat. The repeat
                    // starts 350 ms after key-down, so a quicker release adjusts only once. A
                    // failed limit read skips the post.
                    if (volumeDelta != AudioManager.ADJUST_TOGGLE_MUTE && !ignoreEvents) {
                        try {
                            maxVolume = audioManager!!.getStreamMaxVolume(streamType)
                            // getStreamMinVolume exists from P; earlier releases take 0 as the
                            // floor.
                            minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audioManager!!.getStreamMinVolume(streamType) else 0
                            handler.postDelayed(volumeRunnable, 350)
                        } catch (ignored: Throwable) {
                        }
                    }
                    if (showUi) {
                        audioController!!.showVolumeUi(streamType, AudioManager.FLAG_SHOW_UI)
                    }
                } else if (event.action == KeyEvent.ACTION_UP) {
                    // Clearing savedVolume here means handleEvent's restore applies only while the
                    // key is still held.
                    handler.removeCallbacks(volumeRunnable)
                    if (savedVolume != -1) {
                        if (getCurrentVolume() == 0) {
                            // At level 0 the panel appears 250 ms later; at any other level it
                            // appears at once.
                            handler.postDelayed({ audioController!!.showVolumeUi(streamType, AudioManager.FLAG_SHOW_UI) }, 250)
                        } else {
                            audioController!!.showVolumeUi(streamType, AudioManager.FLAG_SHOW_UI)
                        }
                        savedVolume = -1
                    }
                }
                // Every action of the three volume keys is consumed, not just down and up.
                return true
            }
        }
        return false
    }

    /**
     * Repeats the key-down step every 30 ms while the key is held. For example, stepping 3, 2, 1,
     * 0 with a minimum of 0 stops at 0 without posting again.
     */
    private val volumeRunnable = object : Runnable {
        override fun run() {
            adjustVolume()
            // The panel is shown on every step except on the saved-level path. On MIUI and Samsung
            // devices it is shown there too once 860 ms have passed since key-down.
            if (savedVolume == -1 || isMiuiOrSamsung && SystemClock.uptimeMillis() - downTime > 860) {
                audioController!!.showVolumeUi(streamType, AudioManager.FLAG_SHOW_UI)
            }
            val currentVolume = getCurrentVolume()
            // An unreadable level ends the repeat, since the reposting below is skipped.
            if (currentVolume == -1) {
                return
            }
            // Same wired headset check while the key is held
            if (wiredHeadsetOn && volumeDelta == AudioManager.ADJUST_RAISE) {
                // Unlike key-down there is no repeat counter: a single unchanged step below the
                // maximum forces the system raise. DelayedAction(0) then clears ignoreEvents 1200
                // ms later.
                if (currentVolume == lastVolume && currentVolume != maxVolume) {
                    handler.removeCallbacks(this)
                    savedVolume = -1
                    ignoreEvents = true
                    handler.postDelayed(DelayedAction(0, this@MAccessibilityService), 1200)
                    try {
                        audioManager!!.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                    } catch (ignored: Throwable) {
                    }
                    lastVolume = -1
                } else {
                    lastVolume = currentVolume
                }
            }
            // At a limit on the saved path, all event types are enabled so System UI's reaction
            // reaches handleEvent. DelayedAction(1) clears savedVolume and narrows the types again
            // 2 s later.
            if (currentVolume == maxVolume || currentVolume == minVolume) {
                if (savedVolume != -1) {
                    setEventTypesEnabled(true)
                    handler.postDelayed(DelayedAction(1, this@MAccessibilityService), 2000)
                }
            } else {
                handler.postDelayed(this, 30)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val startCommand = super.onStartCommand(intent, flags, startId)
        // A null intent produces no message and returns the superclass result.
        if (intent == null) return startCommand
        when (intent.getIntExtra("com.welvelia.volume.intent.MESSAGE", -1)) {
            0 -> initialize()
            1 -> release()
            2 -> audioController?.showVolumeUi(getStreamType(), AudioManager.FLAG_SHOW_UI)
            3 -> {
                // After release audioController is null, so message 3 does nothing.
                val audio = audioController ?: return startCommand
                audio.showVolumeUi(getStreamType(), AudioManager.FLAG_SHOW_UI)
                // Press the panel's expand button
                handler.postDelayed({ controller!!.panel!!.moreButton.callOnClick() }, 500)
            }
            4 -> registerMediaSessions()
            // Unlike initialize, a missing consent here always disables the service, whether or
            // not it was acted on.
            5 -> {
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("acc_consent", false)) {
                    tryEnable(this)
                } else {
                    disable(this)
                }
            }
        }
        return startCommand
    }

    /**
     * Picks the stream in this order: active override, then an ongoing call (Bluetooth SCO when
     * forced), then an active voice-call stream, then ring. For example, preferRinger with nothing
     * playing gives STREAM_RING, and with music playing gives STREAM_MUSIC. After release only the
     * override or STREAM_MUSIC can be returned.
     */
    private fun getStreamType(): Int {
        if (overrideStream > 0) return overrideStream
        audioManager?.run {
            if (isInCall(this)) {
                if (AudioSystem.getForceUse(AudioSystem.FOR_COMMUNICATION) == AudioSystem.FORCE_BT_SCO)
                    return AudioManager.STREAM_BLUETOOTH_SCO
                return AudioManager.STREAM_VOICE_CALL
            } else if (AudioSystem.isStreamActive(AudioSystem.STREAM_VOICE_CALL, 0)) {
                return AudioManager.STREAM_VOICE_CALL
            } else if (preferRinger && !isMusicActive && !isMusicActiveRemotely) {
                return AudioManager.STREAM_RING
            }
        }
        return AudioManager.STREAM_MUSIC
    }

    /**
     * Returns -1 when audioManager is null or the read throws; callers treat -1 as unknown.
     */
    private fun getCurrentVolume(): Int {
        var currentVolume = -1
        try {
            currentVolume = audioManager!!.getStreamVolume(streamType)
        } catch (ignored: Throwable) {
        }
        return currentVolume
    }

    /**
     * Passed to TokenResolver in registerMediaSessions. An active override routes the keys to that
     * session's stream through getStreamType, and an inactive one resets to 0.
     */
    private val volumeCallback: AudioVolumeController.VolumeCallback = object : AudioVolumeController.VolumeCallback {
        override fun onOverrideChanged(stream: Int, active: Boolean) {
            overrideStream = if (active) stream else 0
        }
    }

    fun registerMediaSessions() {
        // Start tracking active media sessions once
        audioController?.run {
            // The tracker is built only when none exists, so repeated calls do not register it
            // twice. A SecurityException is logged and not thrown.
            if (sessionTracker == null) {
                tokenResolver = this.TokenResolver(volumeCallback)
                sessionTracker = MediaSessionTracker(context, workerThread.looper, tokenResolver)
                try {
                    with(sessionTracker!!) {
                        sessionManager.addOnActiveSessionsChangedListener(
                            sessionListener, componentName, handler
                        )
                        active = true
                        handler.sendEmptyMessage(1)
                    }
                } catch (e: SecurityException) {
                    Log.w(AudioVolumeController.TAG, "No access to media sessions", e)
                }
            }
        }
        // Listen to sessions through the notification listener component
        sessionMonitor?.run {
            sessionManager = ContextCompat.getSystemService(this@MAccessibilityService, MediaSessionManager::class.java)
            sessionManager?.run {
                val component = ComponentName(packageName, NLService::class.java.name)
                // The store is loaded with the current sessions before listening, so it starts
                // current rather than waiting for the first change.
                sessionStore.updateSessions(getActiveSessions(component))
                addOnActiveSessionsChangedListener(sessionsListener, component)
            }
        }
        // Runs even when sessionMonitor is null, which passes null as the callback.
        NLService.instance?.setCallback(sessionMonitor)
    }

    /**
     * Read-modify-write of serviceInfo that keeps the other flags. The two flags make windows and
     * view-ID lookups usable for the captions click.
     */
    private fun setFlagsEnabled(enabled: Boolean) {
        val info = serviceInfo
        if (enabled) {
            info.flags = info.flags or AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS or
                    AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
        } else {
            info.flags = info.flags and AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS.inv() and
                    AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS.inv()
        }
        serviceInfo = info
    }

    /**
     * A single listener maps each changed key to one panel update. It does nothing while
     * controller is null after release.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        controller?.run {
            when (key) {
                "skin_spec" -> setSkin(getStringPref(context, "skin_spec", "paranoid"))
                "expanded_streams" -> panel!!.setStreams(getExpandedStreams(context))
                "color_accent", "color_accent_dark" -> {
                    // Either key re-reads the variant in effect: the _dark one when auto dark mode
                    // is on, with a default of 0.
                    if (isAutoDarkModeEnabled(context)) {
                        panel!!.setAccentColor(getIntPref(context, "color_accent_dark", 0))
                    } else {
                        panel!!.setAccentColor(getIntPref(context, "color_accent", 0))
                    }
                    resetDialogState()
                }
                "color_background", "color_background_dark" -> {
                    if (isAutoDarkModeEnabled(context)) {
                        panel!!.applyBackgroundTint(getIntPref(context, "color_background_dark", 0))
                    } else {
                        panel!!.applyBackgroundTint(getIntPref(context, "color_background", 0))
                    }
                    resetDialogState()
                }
                "color_transparency" -> {
                    // Only the alpha channel is used. The default -0x1000000 is 0xFF000000, which
                    // gives alpha 255.
                    panel!!.setPanelAlpha(Color.alpha(getIntPref(context, "color_transparency", -0x1000000)))
                    resetDialogState()
                }
                "controller_side" -> {
                    // Any stored value other than R.id.w2066, including the default 0, puts the
                    // panel on the right, vertically centered.
                    panel!!.applyGravity(
                        when (getIntPref(context, "controller_side", 0)) {
                            R.id.w2066 -> Gravity.LEFT
                            else -> Gravity.RIGHT
                        } or Gravity.CENTER_VERTICAL
                    )
                    resetDialogState()
                }
                "controller_offset" -> {
                    // The stored value is in dp and is converted to pixels before use.
                    panel!!.setOffset(dpToPx(getIntPref(context, "controller_offset", 0)))
                    resetDialogState()
                }
                "slider_height" -> {
                    panel!!.sliderHeight = dpToPx(getIntPref(context, "slider_height", 0))
                    panel!!.setSliderHeight(panel!!.sliderHeight)
                    resetDialogState()
                }
                "auto_dark_mode" -> {
                    if (isAutoDarkModeEnabled(context)) {
                        panel!!.applyBackgroundTint(getIntPref(context, "color_background_dark", 0))
                        panel!!.setAccentColor(getIntPref(context, "color_accent_dark", 0))
                    } else {
                        panel!!.applyBackgroundTint(getIntPref(context, "color_background", 0))
                        panel!!.setAccentColor(getIntPref(context, "color_accent", 0))
                    }
                }
                "vibrate_at_limit" -> panel!!.vibrateAtLimit = getBooleanPref(context, "vibrate_at_limit", false)
                "prefer_ringer" -> {
                    (context as MAccessibilityService).preferRinger = getBooleanPref(context, "prefer_ringer", false)
                }
                "no_first_press" -> {
                    (context as MAccessibilityService).noFirstPress = getBooleanPref(context, "no_first_press", false)
                    // A change to noFirstPress also re-applies the only_slide setting.
                    panel!!.setOnlySlide(getBooleanPref(context, "only_slide", false))
                }
                "only_slide" -> panel!!.setOnlySlide(getBooleanPref(context, "only_slide", false))
                "dim_behind" -> panel!!.setDimBehind(getBooleanPref(context, "dim_behind", false))
                "blacklist" -> loadBlacklist()
                "reverse_landscape" -> {
                    (context as MAccessibilityService).reverseLandscape = getBooleanPref(context, "reverse_landscape", false)
                }
                "timeout" -> panel!!.timeoutMillis = getIntPref(context, "timeout", 0)
                "start_expanded" -> panel!!.startExpanded = getBooleanPref(context, "start_expanded", false)
                "use_gradient", "animate_gradient", "color_accent2", "color_accent_dark2" -> {
                    panel!!.setGradient(getBooleanPref(context, "use_gradient", false), getBooleanPref(context,
                        "animate_gradient", false))
                    resetDialogState()
                }
                "use_wave" -> {
                    panel!!.setWaves(getBooleanPref(context, "use_wave", false))
                    resetDialogState()
                }
                "animate_wave" -> {
                    panel!!.setAnimateWaves(getBooleanPref(context, "animate_wave", true))
                    resetDialogState()
                }
                "wave_number" -> {
                    val waveCount = getIntPref(context, "wave_number", 3)
                    panel!!.waveManager?.waveCount = waveCount
                    resetDialogState()
                }
                "wave_height" -> {
                    val waveHeight = PreferenceManager.getDefaultSharedPreferences(context).getFloat(
                        "wave_height", 3.5f)
                    panel!!.waveManager?.waveHeight = waveHeight
                    resetDialogState()
                }
                "wave_frequency" -> {
                    val waveFrequency = getIntPref(context, "wave_frequency", 8)
                    // The stored integer is in tenths: the default 8 gives 0.8.
                    panel!!.waveManager?.frequency = waveFrequency / 10.0f
                    resetDialogState()
                }
                "wave_speed" -> {
                    val waveSpeed = getIntPref(context, "wave_speed", 4)
                    // Scaled and negated: the default 4 gives -0.04.
                    panel!!.waveManager?.speed = waveSpeed * -0.01f
                    resetDialogState()
                }
                "use_gesture" -> {
                    // The old overlay is always removed. A new one is built only when gestures are
                    // on and the skin is not flat.
                    removeOverlay()
                    if (getBooleanPref(context, "use_gesture", false) &&
                        !VolumeDialogController.isFlatSkin(getStringPref(context, "skin_spec", "paranoid"))) {
                        skinOverlay = VolumeGestureOverlay(context, panel!!, getIntPref(context, "gesture_width", 24))
                        skinOverlay!!.setBackgroundTint(panel!!.accentTint.defaultColor)
                        resetDialogState()
                   }
                }
                "gesture_width" -> {
                    skinOverlay?.run {
                        // The width is converted from dip to pixels, and a failed layout update is
                        // ignored.
                        windowParams.width = DimenUtils.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getIntPref(context, "gesture_width", 24)).toInt()
                        try {
                            windowManager.updateViewLayout(gestureView, windowParams)
                        } catch (ignored: Throwable) {
                        }
                        skinOverlay!!.setBackgroundTint(panel!!.accentTint.defaultColor)
                    }
                }
                "gesture_show_bg" -> {
                    skinOverlay?.run {
                        showBackground = getBooleanPref(context, "gesture_show_bg", false)
                        if (showBackground) {
                            setBackgroundTint(panel!!.accentTint.defaultColor)
                        } else {
                            // Hiding the background clears it instead of tinting it.
                            gestureView.background = null
                        }
                    }
                }
                "show_media_output" -> {
                    panel!!.showMediaOutput = getBooleanPref(context, "show_media_output", true)
                }
                "show_media" -> updateMediaSession()
                "ios_expand" -> (panel as? IosVolumeRows)?.let { iosVolumeRows ->
                    iosVolumeRows.expandEnabled = getBooleanPref(context, "ios_expand", false)
                    iosVolumeRows.moreButton.visibility = if (iosVolumeRows.expandEnabled) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * Switches between two states only: all event types or window-state changes only. serviceInfo
     * is written back only when the value changes.
     */
    fun setEventTypesEnabled(enabled: Boolean) {
        val info = serviceInfo
        val eventTypes = info.eventTypes
        if (enabled) {
            info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK
        } else {
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        }
        if (eventTypes != info.eventTypes) {
            serviceInfo = info
        }
    }

    companion object {
        /**
         * Starts this service with the message extra; onStartCommand dispatches on its value.
         */
        fun sendMessage(context: Context, message: Int) {
            context.startService(Intent(context, MAccessibilityService::class.java).putExtra("com.welvelia.volume.intent.MESSAGE", message))
        }

        @JvmStatic
        private fun resetVolumeUi(service: MAccessibilityService) {
            // ADJUST_SAME with FLAG_SHOW_UI shows the system volume UI without changing the level.
            service.audioManager!!.adjustStreamVolume(service.streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
            service.controller!!.panel!!.handler.sendEmptyMessage(2)
            service.setFlagsEnabled(false)
        }

        /**
         * A null node returns false. The node is sealed before performAction and recycled
         * afterwards, whatever the result.
         */
        private fun clickNode(node: AccessibilityNodeInfo?): Boolean {
            node ?: return false
            node.isSealed = true
            return node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                .also { node.recycle() }
        }

        // Root node of the first system window taller than 400 px
        private fun findVolumeDialogRoot(allWindows: List<AccessibilityWindowInfo>): AccessibilityNodeInfo? {
            val rect = Rect()
            val iterator = allWindows.iterator()
            while (iterator.hasNext()) {
                val window = iterator.next()
                // Windows that are not system windows, or not tall enough, are recycled as they
                // are passed. For example, a 120 px system window is skipped and a 900 px one
                // returns its root.
                if (window.type != AccessibilityWindowInfo.TYPE_SYSTEM) {
                    window.recycle()
                    continue
                }
                window.getBoundsInScreen(rect)
                if (rect.height() > 400) {
                    return window.root
                }
                window.recycle()
            }
            return null
        }

    }

}
