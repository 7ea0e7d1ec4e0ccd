/*
 * Drives the volume panel the way the system does: each test connects the accessibility service
 * through AppDriver, sets the music volume, and sends a volume-up key so the panel window titled
 * "VolumeController" is added. Taps and drags go straight into the panel's views, and each step is
 * followed by settle() so the app's worker threads and the main looper finish before the
 * assertions read AudioManager, Settings or the window list. Preferences are committed before
 * showPanel connects the service so the panel is built from them. advance() moves the paused main
 * looper's clock forward to test the timed hiding.
 */
package app.gradient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welvelia.volume.AppDriver.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.volume.AppDriver;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.volumedialog.UltraSlider;
import com.welvelia.volumo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

// The volume panel's own controls, driven through the service as the system does.
@RunWith(RobolectricTestRunner.class)
public class BaseVolumeDialogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Set by showPanel. The tests that press again, or that reach the controller by reflection,
     * need this same connected instance.
     */
    private MAccessibilityService service;

    // Connects the service with these expanded streams and shows the panel with volume up.
    private View showPanel(String... streams) throws Exception {
        // With no streams given the preference is left as it is, so the panel uses whatever
        // expanded set the preferences already hold.
        if (streams.length > 0)
            prefs().putStringSet("expanded_streams", new HashSet<>(Arrays.asList(streams))).commit();
        service = AppDriver.connectService();
        // Music starts at 5 so the volume-up press lands on 6. The icon test relies on that when
        // it expects 6 after unmuting.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return pressUp(service);
    }

    public static View pressUp(MAccessibilityService service) throws Exception {
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        settle();
        return panelWindow();
    }

    public static View panelWindow() {
        // This is null when no window with the panel's title is attached, which the timeout test
        // uses to see that the panel was removed.
        return AppDriver.window("VolumeController");
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    // A finger on the slider: down, a move and up at the same spot, 0 = bottom/left, 1 = top/right.
    static void drag(UltraSlider slider, float fraction) throws Exception {
        // A horizontal slider takes the fraction along its width, and a vertical one along its
        // height from the bottom. On a 200-pixel vertical slider, 0.5 touches y = 100 and 0
        // touches y = 200, the bottom edge.
        float x = slider.horizontal ? fraction * slider.getWidth() : slider.getWidth() / 2f;
        float y = slider.horizontal ? slider.getHeight() / 2f : (1 - fraction) * slider.getHeight();
        long now = SystemClock.uptimeMillis();
        // All three events share one down time and one spot, so the slider sees a gesture that
        // ends where it started.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        settle();
    }

    static UltraSlider slider(View panel, int stream) {
        // The stream number doubles as the row's view id. R.id.u2455 is looked up inside that row
        // so each row's own slider is found.
        return panel.findViewById(stream).findViewById(R.id.u2455);
    }

    static void click(View panel, int stream, int id) throws Exception {
        // A negative stream means the view sits on the panel itself rather than inside a row.
        View view = stream < 0 ? panel.findViewById(id) : panel.findViewById(stream).findViewById(id);
        // The skins put some listeners on the icon's frame.
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
        settle();
    }

    // The system announces a new ringer mode; the panel reads it from this broadcast.
    private void ringerChanged() throws Exception {
        context.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        settle();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private static void advance(long millis) {
        // idleFor moves the looper's clock forward by this much and runs every message due by
        // then, so delayed hides fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void draggingARowSliderSetsItsStreamStepClampedToTheMinimumAndTicksAtTheLimits() throws Exception {
        // A minimum of 1 lets the bottom of the drag be checked against the clamp rather than
        // against 0.
        shadowOf(audio).setStreamMinVolume(1);
        // Limit ticks are expected only with this preference set.
        prefs().putBoolean("vibrate_at_limit", true).commit();
        View panel = showPanel();
        UltraSlider music = slider(panel, AudioManager.STREAM_MUSIC);
        // Half way on 15 steps is step 8; not a limit, so no tick.
        drag(music, 0.5f);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(vibrator().getVibrationAttributesFromLastVibration());
        // The bottom stops at the stream's minimum and ticks there.
        drag(music, 0);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Progress counts hundredths of a step, so step 1 reads as 100.
        assertEquals(100, music.getProgress());
        assertNotNull(vibrator().getVibrationAttributesFromLastVibration());
    }

    @Test
    public void streamIconMutesAndRestoresItsStream() throws Exception {
        View panel = showPanel("2");
        // Music is at 6 after the press in showPanel. The first click takes it to 0, and the
        // second brings back 6, the level before muting.
        click(panel, AudioManager.STREAM_MUSIC, R.id.n2454);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(panel, AudioManager.STREAM_MUSIC, R.id.n2454);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The ring row's icon switches to vibrate and back to ring.
        click(panel, AudioManager.STREAM_RING, R.id.n2454);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        ringerChanged();
        click(panel, AudioManager.STREAM_RING, R.id.n2454);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void modeIconCyclesNormalVibrateSilentNormal() throws Exception {
        View panel = showPanel();
        // Ring at 0 sets up the final check that returning to normal raises it.
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        int[] expected = {AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL};
        for (int mode : expected) {
            // -1 makes click look R.id.n2310 up on the panel rather than in a row.
            click(panel, -1, R.id.n2310);
            assertEquals(mode, audio.getRingerMode());
            ringerChanged();
        }
        // Back to normal from silent, a ring level of 0 is raised to 1 so the phone rings.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void theDimBehindThePanelStaysThroughAConfigurationChange() throws Exception {
        prefs().putBoolean("dim_behind", true).commit();
        showPanel();
        // The controller is private to the service, so it is read by reflection to keep hold of
        // the panel object across the configuration change.
        BaseVolumeDialog dialog = ((VolumeDialogController) AppDriver.field(MAccessibilityService.class, service, "controller")).panel;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Only the font scale differs from the current configuration.
        config.fontScale = 1.3f;
        service.onConfigurationChanged(config);
        settle();
        // The next press shows the panel again after the change. The dim view must be the new
        // root's first child so it lies behind the rest.
        ViewGroup root = (ViewGroup) pressUp(service);
        assertEquals(root, dialog.dimView.getParent());
        assertEquals(dialog.dimView, root.getChildAt(0));
    }

    @Test
    public void theTimeoutHidesThePanel() throws Exception {
        View panel = showPanel();
        // At 2.5 s the panel is still attached and by 3.5 s it is gone, so the timeout falls
        // between the two.
        advance(2500);
        assertTrue(AppDriver.windows().contains(panel));
        advance(1000);
        assertFalse(AppDriver.windows().contains(panel));
    }

    @Test
    public void expandedAndHoveredPanelsStayLonger() throws Exception {
        View panel = showPanel("2");
        // R.id.h2144 is clicked on the panel itself, outside any row. The timing that follows is
        // that of the expanded panel.
        click(panel, -1, R.id.h2144);
        // Expanded: twice the 3 s timeout, but at least 8 s.
        advance(7000);
        assertTrue(AppDriver.windows().contains(panel));
        // This makes 8.5 s in all, past the 8 s limit. Twice 3 s is only 6 s, so the 8 s floor is
        // the one that applies.
        advance(1500);
        assertNull(panelWindow());
        // Pressing again shows the same view object, so the window is reused rather than rebuilt.
        assertEquals(panel, pressUp(service));
        // A hover entering the panel's first child keeps it up. 15 s later, well past both
        // timeouts, it is still attached.
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 10, 10, 0);
        ((ViewGroup) panel).getChildAt(0).dispatchGenericMotionEvent(hover);
        advance(15000);
        assertTrue(AppDriver.windows().contains(panel));
    }

    @Test
    public void outsideTouchScreenOffAndSystemDialogsHideThePanel() throws Exception {
        View panel = showPanel();
        // ACTION_OUTSIDE is what a window gets for a touch beyond its bounds. The 500 ms lets the
        // hide finish before the window list is read.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        advance(500);
        assertFalse(AppDriver.windows().contains(panel));
        assertEquals(panel, pressUp(service));
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        advance(500);
        assertFalse(AppDriver.windows().contains(panel));
        // The service's own request to close the system panel leaves this one up.
        assertEquals(panel, pressUp(service));
        // With the noRespond extra the panel stays; the same broadcast without it hides the panel.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("noRespond", true));
        settle();
        advance(500);
        assertTrue(AppDriver.windows().contains(panel));
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        settle();
        advance(500);
        assertFalse(AppDriver.windows().contains(panel));
    }

    @Test
    public void dndIndicatorShowsWhileDoNotDisturbSilencesTheRinger() throws Exception {
        View panel = showPanel();
        View zen = panel.findViewById(R.id.j2309).findViewById(R.id.f2126);
        assertEquals(View.GONE, zen.getVisibility());
        // Alarms only
        Settings.Global.putInt(context.getContentResolver(), "zen_mode", 3);
        context.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        settle();
        assertEquals(View.VISIBLE, zen.getVisibility());
    }

    @Test
    public void ringerButtonOpensSoundSettings() throws Exception {
        View panel = showPanel("2");
        // The panel is expanded first, and R.id.t2340 is clicked only in that state.
        click(panel, -1, R.id.h2144);
        click(panel, -1, R.id.t2340);
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void mediaOutputButtonOpensTheRoutePanel() throws Exception {
        View panel = showPanel("2");
        click(panel, -1, R.id.h2144);
        // The button is visible here because show_media_output has not been turned off yet.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.b2229).getVisibility());
        click(panel, -1, R.id.b2229);
        View routes = AppDriver.window("MediaOutput");
        assertNotNull(routes);
        // The dialog makes way for it.
        advance(1000);
        assertFalse(AppDriver.windows().contains(panel));
        // Picking a route closes it, and the button opens a fresh one next time.
        ((ViewGroup) ((ViewGroup) routes).getChildAt(0)).getChildAt(0).performClick();
        assertNull(AppDriver.window("MediaOutput"));
        assertEquals(panel, pressUp(service));
        click(panel, -1, R.id.h2144);
        click(panel, -1, R.id.b2229);
        assertNotNull(AppDriver.window("MediaOutput"));
        // Turned off, the expanded panel has no media-output button.
        advance(1000);
        // The preference changes while the panel is hidden, so the next press and expand must read
        // the new value.
        prefs().putBoolean("show_media_output", false).commit();
        assertEquals(panel, pressUp(service));
        click(panel, -1, R.id.h2144);
        // assertNotEquals accepts either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, panel.findViewById(R.id.b2229).getVisibility());
    }

    @Test
    public void brightnessRowWritesTheScreenBrightness() throws Exception {
        // "50" is not an AudioManager stream. The panel uses it as the brightness row's id, and
        // the row is looked up with it just like an audio stream.
        View panel = showPanel("50");
        click(panel, -1, R.id.h2144);
        // isShown is true only when the row and all its parents are visible, so this checks that
        // the expand made the row reachable.
        assertTrue(panel.findViewById(50).isShown());
        drag(slider(panel, 50), 1);
        // A drag to fraction 1 must write 255. A result of -1 would mean nothing was written.
        assertEquals(255, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void brightnessIconSwitchesAutoModeAndTheRowLeavesWithThePref() throws Exception {
        View panel = showPanel("50");
        click(panel, 50, R.id.n2454);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightnessMode());
        click(panel, 50, R.id.n2454);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode());
        // Dropping "50" from the expanded streams while the panel is up must remove the brightness
        // row, so the panel follows preference changes.
        prefs().putStringSet("expanded_streams", new HashSet<>(Arrays.asList("2"))).commit();
        settle();
        assertNull(panel.findViewById(50));
    }

    private int brightnessMode() {
        // -1 comes back when the mode was never written.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }
}
