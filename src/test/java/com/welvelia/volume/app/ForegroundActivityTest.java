/*
 * Checks that, with Build.BRAND set to a brand the app treats differently, pressing a slider in
 * the volume panel starts ForegroundActivity, and releasing that slider finishes the activity. The
 * brand is overwritten by reflection for the test and restored afterwards. The test presses each
 * visible slider in turn until one starts an activity, and takes that one as the music slider.
 */
package com.welvelia.volume.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.volume.AppDriver;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.volumedialog.UltraSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForegroundActivityTest {

    /**
     * This is read when the test object is built, before the test changes it, so restoreBrand can
     * put back the real value.
     */
    private final String brand = Build.BRAND;

    @After
    public void restoreBrand() {
        // Build.BRAND is a static shared by every test in the process, so later tests would see
        // the changed brand if it were not restored.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
    }

    private static void sliders(View v, List<UltraSlider> out) {
        // Hidden views and their subtrees are skipped, so only sliders the user could touch are
        // collected.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof UltraSlider) out.add((UltraSlider) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sliders(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void touch(View v, int action) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Each event is a fresh gesture at the view's centre, with equal down and event times.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        AppDriver.settle();
    }

    // On the brands that need it, dragging the music slider keeps an invisible activity in
    // front; releasing it finishes that activity.
    @Test
    public void musicSliderDragHoldsForegroundActivity() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "realme");
        MAccessibilityService service = AppDriver.connectService();
        int before = AppDriver.windows().size();
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        List<UltraSlider> sliders = new ArrayList<>();
        // Only windows added by the press are searched, counted from the size taken before it.
        for (View root : AppDriver.windows().subList(before, AppDriver.windows().size())) sliders(root, sliders);

        Intent started = null;
        UltraSlider music = null;
        for (UltraSlider s : sliders) {
            touch(s, MotionEvent.ACTION_DOWN);
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                music = s;
                break;
            }
            // A slider that started nothing is released before the next one is pressed, so no
            // gesture is left open.
            touch(s, MotionEvent.ACTION_UP);
        }
        assertNotNull("no slider started the foreground activity", started);
        assertEquals(ForegroundActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not launch started activities, so the activity is built from the
        // captured intent and created by hand so it can be finished.
        ActivityController<ForegroundActivity> c = Robolectric.buildActivity(ForegroundActivity.class, started).create();
        // Releasing the same slider must finish the activity created above.
        touch(music, MotionEvent.ACTION_UP);
        assertTrue(c.get().isFinishing());
    }
}
