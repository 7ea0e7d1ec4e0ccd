/*
 * Prints the main screen's view tree, then connects the accessibility service, sets music to 5,
 * presses volume up and prints each window that press added. The window count is taken before the
 * press so only the new windows are printed. Each printed view is indented two spaces per level.
 */
package com.welvelia.volume;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.volume.app.MainActivity;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.volumedialog.UltraSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

// Starts the app under Robolectric and prints what it shows (the README's start command).
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Main screen");
        print(activity.getWindow().getDecorView(), "");

        MAccessibilityService service = AppDriver.connectService();
        int before = AppDriver.windows().size();
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AppDriver.press(service, KeyEvent.KEYCODE_VOLUME_UP);
        System.out.println("== Volume panel after volume up (music 5 -> " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + ")");
        List<View> windows = AppDriver.windows();
        for (View root : windows.subList(before, windows.size())) {
            print(root, "");
        }
    }

    // One line per shown view: its type, and its text or slider level.
    static void print(View v, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String line = indent + v.getClass().getSimpleName();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line += " \"" + ((TextView) v).getText() + "\"";
        } else if (v instanceof UltraSlider) {
            UltraSlider s = (UltraSlider) v;
            // Progress and max are in hundredths of a step, so 600 of 1500 prints as 6/15.
            line += " " + s.getProgress() / 100 + "/" + s.getMax() / 100;
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
