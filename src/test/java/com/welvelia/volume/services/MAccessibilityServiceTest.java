/*
 * Tests the accessibility service under Robolectric by connecting it through AppDriver and then
 * driving it through its own entry points: key events, window-state accessibility events,
 * start-command messages, configuration changes and touches on the windows it adds. Each case
 * arranges state in the default SharedPreferences and checks audio levels, the windows named
 * "VolumeController" and "VolumeGesture", the controller's panel and the service info flags. The
 * main looper's clock is advanced by hand with idleFor and tick, so timed behaviour such as key
 * repeat and auto-hide can be checked at exact points. connect() must run before any helper that
 * uses service or audio, because it is what sets both fields.
 */
package com.welvelia.volume.services;

import static com.welvelia.volume.AppDriver.call;
import static com.welvelia.volume.AppDriver.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.VolumeProvider;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import app.gradient.VolumeDialogController;
import app.volume.slider.ExpandableSliderRow2;
import app.volume.slider.IosVolumeRows;
import com.welvelia.volume.AppDriver;
import com.welvelia.volume.volumedialog.UltraSlider;
import com.welvelia.volumo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

// The accessibility service side of the panel, driven through the service's own entry points.
@RunWith(RobolectricTestRunner.class)
public class MAccessibilityServiceTest {

    /**
     * AudioManager stream types, which the panel also uses as the view ids of its rows: music,
     * ring, notification, alarm, voice call, Bluetooth SCO and system.
     */
    private static final int[] STREAMS = {3, 2, 5, 4, 0, 6, 1};
    /**
     * Every skin_spec value that everySkinBuildsShowsExpandsAndHides builds, one after another in
     * the same service.
     */
    private static final String[] SKINS = {"aosp", "ancient", "oreo", "cOS", "miui", "realme", "one",
            "one_3", "paranoid", "one_h", "oxygen", "emui", "ios", "status", "nav"};

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Both fields are null until connect() runs; calling connect() again replaces them, which
     * refusedConsentStopsEventsAndKeys relies on.
     */
    private MAccessibilityService service;
    private AudioManager audio;
    /**
     * Sets music to 5 and ring to 3 so the tests can assert single steps such as 5 -> 6 or 5 -> 4
     * against a known start.
     */
    private MAccessibilityService connect() throws Exception {
        service = AppDriver.connectService();
        audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        return service;
    }

    /**
     * The panel and its state are read straight from the service's controller, reached through
     * AppDriver.field.
     */
    private VolumeDialogController controller() throws Exception {
        return (VolumeDialogController) AppDriver.field(MAccessibilityService.class, service, "controller");
    }

    /**
     * The Boolean is onKeyEvent's answer: true means the service consumed the key, and false means
     * the key goes on to the app in front.
     */
    private boolean key(int action, int keyCode) throws Exception {
        return (Boolean) call(MAccessibilityService.class, service, "onKeyEvent", new KeyEvent(action, keyCode));
    }

    /**
     * Settles after the clock moves, so work posted by callbacks that the idle period ran is
     * finished before any assert.
     */
    private static void idleFor(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    // A message as MAccessibilityService.sendMessage sends it, handed to the service.
    private void message(int message) throws Exception {
        // Sending only records the intent on the application's shadow, so the test takes it back
        // and passes it to onStartCommand itself.
        MAccessibilityService.Companion.sendMessage(app, message);
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        settle();
    }

    private void rotate(int orientation) {
        // Copies the current configuration so that only the orientation differs; the resource
        // qualifiers are not touched, and rotationResizesThePanel changes those separately.
        Configuration config = new Configuration(service.getResources().getConfiguration());
        config.orientation = orientation;
        service.onConfigurationChanged(config);
    }

    @Test
    public void startUpBuildsSavedSkinWithKeyFiltering() throws Exception {
        connect();
        // With no skin_spec saved, the default panel is an ExpandableSliderRow2, and the service
        // asks only for window-state events while filtering keys.
        assertTrue(controller().panel instanceof ExpandableSliderRow2);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, AppDriver.info.eventTypes);
        assertTrue((AppDriver.info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
    }

    @Test
    public void volumeKeysChangeStreamAndShowPanelWithRowPerStream() throws Exception {
        connect();
        // No panel window exists before the first key; one press up raises music 5 -> 6 and adds a
        // window that holds a row for every stream in STREAMS.
        assertNull(AppDriver.window("VolumeController"));
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View panel = AppDriver.window("VolumeController");
        assertNotNull(panel);
        for (int stream : STREAMS) assertNotNull("row " + stream, panel.findViewById(stream));
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_DOWN);
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Two presses down then take music from 6 to 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void holdingKeyRepeatsAfter350msEvery30msUntilRelease() throws Exception {
        connect();
        // A frame every 1 ms of the test's clock: a pending layout then delays a step by 1 ms at most.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // A down press is consumed and steps at once, 5 -> 6; the repeat must wait for the delay.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        settle();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // At 348 ms the delay has not passed; 4 ms more brings the clock to 352 ms, past 350, so
        // the first repeat gives 7.
        tick(348);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tick(4);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After that, each further 30 ms gives one step: 8, then 9.
        tick(30);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tick(30);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        // Once the key is up, 300 ms pass without a step.
        tick(300);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Held again it runs to the top of the range and stops there, key still down.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Down again gives 10, the repeat at 350 ms gives 11, and six more 30 ms steps would reach
        // 17, but the level stops at 15.
        tick(350 + 30 * 6);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A level set from outside stays at 12 over 100 ms, so the repeat has stopped at the top
        // even though the key is still down.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        tick(100);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    // The clock in 1 ms steps, so each frame comes when it is due.
    private static void tick(int millis) {
        // One idle call per millisecond, so a call with 0 moves nothing.
        for (int i = 0; i < millis; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    @Test
    public void blacklistedForegroundAppGetsTheKeys() throws Exception {
        // The package is on the blacklist before connect() runs.
        prefs.edit().putStringSet("blacklist", new HashSet<>(Collections.singleton("com.example.player"))).commit();
        connect();
        foreground("com.example.player", "com.example.player.PlayerActivity");
        // False: neither the blacklisted app nor the camera screen has its key consumed.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Any camera screen lets the keys through too.
        foreground("com.example.photos", "com.example.photos.CameraActivity");
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Neither key changed music, which stays at 5, and neither showed the panel.
        settle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(AppDriver.window("VolumeController"));
        // Another app in front: the panel takes the keys again.
        foreground("com.example.mail", "com.example.mail.InboxActivity");
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void foreground(String pkg, String cls) {
        // Builds the window-state event that a switch to that activity delivers, stamped with the
        // current uptime.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        event.setEventTime(SystemClock.uptimeMillis());
        service.onAccessibilityEvent(event);
    }

    @Test
    public void everySkinBuildsShowsExpandsAndHides() throws Exception {
        // Ring (stream 2) is listed as expanded, yet every skin is expected to show the panel with
        // the ring row hidden until the view with id h2144 is clicked.
        prefs.edit().putStringSet("expanded_streams", new HashSet<>(Collections.singleton("2"))).commit();
        connect();
        View last = null;
        for (String skin : SKINS) {
            prefs.edit().putString("skin_spec", skin).commit();
            // The second passes after the skin_spec write let the service rebuild the panel before
            // message 2 shows it.
            idleFor(1000);
            message(2);
            idleFor(1000);
            View panel = AppDriver.window("VolumeController");
            assertNotNull(skin + " shows", panel);
            // Each skin must produce a fresh window, not reuse the previous skin's.
            assertNotSame(skin + " is a new panel", last, panel);
            last = panel;
            assertFalse(skin + " collapsed", panel.findViewById(AudioManager.STREAM_RING).isShown());
            panel.findViewById(R.id.h2144).performClick();
            idleFor(1000);
            assertTrue(skin + " expanded", panel.findViewById(AudioManager.STREAM_RING).isShown());
            // Twelve idle seconds are enough for the panel to hide by itself before the next skin
            // is written.
            idleFor(12000);
            assertNull(skin + " hides", AppDriver.window("VolumeController"));
        }
    }

    @Test
    public void skinSpecChangeRebuildsThePanel() throws Exception {
        connect();
        message(2);
        // Message 2 only shows the panel.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View before = AppDriver.window("VolumeController");
        // The iOS skin's switch is offered under every skin: under another it changes nothing.
        prefs.edit().putBoolean("ios_expand", true).commit();
        prefs.edit().putString("skin_spec", "ios").commit();
        idleFor(1000);
        // Writing skin_spec rebuilds the panel as IosVolumeRows with no new message, and the old
        // window is gone from the window list.
        assertTrue(controller().panel instanceof IosVolumeRows);
        prefs.edit().putBoolean("ios_expand", false).commit();
        // With the iOS skin active, turning ios_expand off hides the panel's moreButton.
        assertEquals(View.GONE, controller().panel.moreButton.getVisibility());
        assertFalse(AppDriver.windows().contains(before));
        // Message 2 shows a new window, not the one shown before the skin changed.
        message(2);
        assertNotNull(AppDriver.window("VolumeController"));
        assertNotSame(before, AppDriver.window("VolumeController"));
    }

    @Test
    public void aSingleVolumeDevicesStatusPanelExpandsOnASwipe() throws Exception {
        // A TV has one volume: the panel holds the music row alone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // With leanback on and no voice capability, the panel's only row is music, so the ring row
        // lookup finds nothing.
        shadowOf(app.getSystemService(TelephonyManager.class)).setVoiceCapable(false);
        prefs.edit().putString("skin_spec", "status").commit();
        connect();
        message(2);
        View panel = AppDriver.window("VolumeController");
        assertNull(panel.findViewById(AudioManager.STREAM_RING));
        View music = panel.findViewById(AudioManager.STREAM_MUSIC).findViewById(R.id.u2455);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // A downward drag on the music slider: down at y 10, move to y 110 after 10 ms, up at y
        // 210 after 20 ms.
        for (int i = 0; i < 3; i++)
            music.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], 5, 10 + i * 100, 0));
        idleFor(1000);
        assertTrue(controller().panel.expanded);
    }

    @Test
    public void iosSliderNarrowsOnALevelChangeAndATouchWidensItWithItsExpandButton() throws Exception {
        prefs.edit().putString("skin_spec", "ios").putBoolean("ios_expand", true).commit();
        connect();
        // The change that shows the panel and the first one after it leave the slider wide.
        for (int i = 0; i < 3; i++) {
            // Three presses half a second apart; after them the expand button is fully
            // transparent.
            AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
            idleFor(500);
        }
        View more = controller().panel.moreButton;
        assertEquals(0f, more.getAlpha(), 0f);
        View music = AppDriver.window("VolumeController").findViewById(AudioManager.STREAM_MUSIC).findViewById(R.id.u2455);
        // A touch on the music slider brings the expand button back to full opacity within half a
        // second.
        music.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(500);
        assertEquals(1f, more.getAlpha(), 0f);
    }

    @Test
    public void miuiVolumeDownPutsBackTheLevelOfTheStreamItChanged() throws Exception {
        // On MIUI a volume-down press on a hidden panel keeps the level, and the system's own
        // volume window coming up puts it back.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        connect();
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        // Down lowers music 5 -> 4; the window-state event from the system UI's volume dialog then
        // puts music back to 5.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        settle();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        foreground("com.android.systemui", "com.android.systemui.volume.VolumeDialogImpl");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void remoteSessionKeysMoveItOneStep() throws Exception {
        // Holds the last level the proxy received, or -1 while setVolumeTo has not been called.
        int[] sent = {-1};
        // The controller is created after the proxy, so the lambda reaches it through this
        // one-element array.
        MediaController[] cast = new MediaController[1];
        Binder binder = new Binder();
        // The remote session: it takes the level and reports it back, as the system's record does.
        ISessionController session = (ISessionController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISessionController.class}, (p, m, args) -> {
                    // Methods declared on Object, such as equals and hashCode, go to the binder so
                    // the proxy behaves as an ordinary object.
                    if (m.getDeclaringClass() == Object.class) return m.invoke(binder, args);
                    // asBinder returns the same binder each time, keeping the session token
                    // stable.
                    if (m.getName().equals("asBinder")) return binder;
                    if (m.getName().equals("setVolumeTo")) {
                        // The third argument of setVolumeTo is taken as the new level.
                        sent[0] = (Integer) args[2];
                        // The new level is stored as the playback info and pushed to every
                        // registered callback, so the service reads it back as if from the system.
                        shadowOf(cast[0]).setPlaybackInfo(remote(sent[0]));
                        for (MediaController.Callback c : shadowOf(cast[0]).getCallbacks()) c.onAudioInfoChanged(remote(sent[0]));
                    }
                    return null;
                });
        cast[0] = new MediaController(app, new MediaSession.Token(Process.myUid(), session));
        shadowOf(cast[0]).setPackageName("com.example.cast");
        shadowOf(cast[0]).setPlaybackInfo(remote(7));
        ((ShadowMediaSessionManager) Shadow.extract(app.getSystemService(MediaSessionManager.class))).addController(cast[0]);
        connect();
        // After message 4, one press up moves the remote session from 7 to 8, and its row, id 100,
        // shows progress 800, 100 units for each level.
        message(4);
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(8, sent[0]);
        UltraSlider row = AppDriver.window("VolumeController").findViewById(100).findViewById(R.id.u2455);
        assertEquals(800, row.getProgress());
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_DOWN);
        // Down returns the session to 7 while local music stays at 5, so the keys went only to the
        // remote session.
        assertEquals(7, sent[0]);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static MediaController.PlaybackInfo remote(int level) {
        // Remote playback with absolute volume control, a maximum of 20 and the given current
        // level; the last two arguments are null.
        return new MediaController.PlaybackInfo(MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE,
                VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 20, level, null, null);
    }

    @Test
    public void rotationResizesThePanel() throws Exception {
        // In portrait the saved height 300 sets the slider box's height and the saved offset 40
        // sets the content's top margin.
        prefs.edit().putInt("slider_height", 300).putInt("controller_offset", 40).commit();
        connect();
        message(2);
        View panel = AppDriver.window("VolumeController");
        View sliderBox = (View) panel.findViewById(AudioManager.STREAM_MUSIC).findViewById(R.id.u2455).getParent();
        View content = ((ViewGroup) panel).getChildAt(0);
        assertEquals(300, sliderBox.getLayoutParams().height);
        assertEquals(40, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);
        // The qualifiers change the resources and display to landscape before the service hears of
        // the rotation; 41% of 320 is 131.2, which the assert expects as 131.
        RuntimeEnvironment.setQualifiers("+land");
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        // 41% of the 320 px tall landscape display, and no offset.
        assertEquals(131, sliderBox.getLayoutParams().height);
        assertEquals(0, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);
        RuntimeEnvironment.setQualifiers("+port");
        // Back in portrait the saved 300 and 40 apply again.
        rotate(Configuration.ORIENTATION_PORTRAIT);
        assertEquals(300, sliderBox.getLayoutParams().height);
        assertEquals(40, ((FrameLayout.LayoutParams) content.getLayoutParams()).topMargin);
    }

    @Test
    public void gestureStripSwipeShowsThePanel() throws Exception {
        connect();
        assertNull(AppDriver.window("VolumeGesture"));
        // Turning use_gesture on adds the strip window after a settle, with no reconnect.
        prefs.edit().putBoolean("use_gesture", true).commit();
        settle();
        View strip = AppDriver.window("VolumeGesture");
        assertNotNull(strip);
        // Six idle seconds neither show the panel nor hide the strip.
        idleFor(6000);
        assertNull(AppDriver.window("VolumeController"));
        assertEquals(View.VISIBLE, strip.getVisibility());
        // A drag from y 100 to y 160 within 10 ms shows the panel and hides the strip.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 100, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 5, 160, 0));
        settle();
        assertNotNull(AppDriver.window("VolumeController"));
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void streamChoicePrefersRingerOnlyWithoutMusic() throws Exception {
        // Robolectric's adjustStreamVolume sets every stream to the chosen one's level + 1, so the
        // chosen stream shows in the result: music 5 -> 6, ring 3 -> 4.
        connect();
        // With no music playing, prefer_ringer sends the press to ring, 3 -> 4.
        prefs.edit().putBoolean("prefer_ringer", true).commit();
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
        // Both levels are reset because the previous press changed every stream; with music
        // active, the press goes to music, 5 -> 6.
        shadowOf(audio).setIsMusicActive(true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void noFirstPressOnlyShowsThePanel() throws Exception {
        connect();
        // With no_first_press, the first press only shows the panel and leaves music at 5; the
        // second raises it to 6.
        prefs.edit().putBoolean("no_first_press", true).commit();
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNotNull(AppDriver.window("VolumeController"));
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void reverseLandscapeSwapsKeysOnlyInLandscape() throws Exception {
        connect();
        // In portrait, up still raises 5 -> 6; after the turn to landscape, two presses up lower 6
        // -> 4 and one down raises 4 -> 5.
        prefs.edit().putBoolean("reverse_landscape", true).commit();
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        rotate(Configuration.ORIENTATION_LANDSCAPE);
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void refusedConsentStopsEventsAndKeys() throws Exception {
        connect();
        // The consent sheet's decline stores the refusal and sends message 5.
        prefs.edit().putBoolean("acc_consent", false).putBoolean("acc_consent_acted", true).commit();
        // Message 5 applies the stored refusal: no event types and no key filtering flag.
        message(5);
        assertEquals(0, AppDriver.info.eventTypes);
        assertEquals(0, AppDriver.info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS);
        // The next start (the system hands the XML's info again) keeps the refusal.
        connect();
        assertEquals(0, AppDriver.info.eventTypes);
        assertEquals(0, AppDriver.info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS);
        // Accepting later enables both again.
        prefs.edit().putBoolean("acc_consent", true).commit();
        // Message 5 after consent restores the window-state events and key filtering.
        message(5);
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, AppDriver.info.eventTypes);
        assertTrue((AppDriver.info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
    }
}
