package com.welvelia.volume;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.accessibility.AnalyticsService;
import com.welvelia.volume.app.MainActivity;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.volumedialog.UltraSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.List;

// Starts the app under Robolectric and prints what it shows (the README's start command).
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== Main screen");
        print(activity.getWindow().getDecorView(), "");

        // A device always has a home screen; the service looks its package up.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        MAccessibilityService service = Robolectric.setupService(MAccessibilityService.class);
        call(AnalyticsService.class, service, "onServiceConnected");
        int before = windows(activity).size();
        AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        call(MAccessibilityService.class, service, "onKeyEvent", down);
        call(MAccessibilityService.class, service, "onKeyEvent", KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Volume panel after volume up (music 5 -> " + am.getStreamVolume(AudioManager.STREAM_MUSIC) + ")");
        List<View> windows = windows(service);
        for (View root : windows.subList(before, windows.size())) {
            print(root, "");
        }
    }

    static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    // One line per shown view: its type, and its text or slider level.
    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String line = indent + v.getClass().getSimpleName();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line += " \"" + ((TextView) v).getText() + "\"";
        } else if (v instanceof UltraSlider) {
            UltraSlider s = (UltraSlider) v;
            line += " " + s.getProgress() / 100 + "/" + s.getMax() / 100;
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
