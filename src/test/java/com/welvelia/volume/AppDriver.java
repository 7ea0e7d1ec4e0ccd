package com.welvelia.volume;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.accessibility.AnalyticsService;
import com.welvelia.volume.services.MAccessibilityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

// Drives the app the way the system does: binds the service, sends keys, runs the loopers.
public final class AppDriver {

    // Creates the accessibility service and connects it, as the system does when it binds it.
    public static MAccessibilityService connectService() throws Exception {
        // A device always has a home screen; the service looks its package up.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        MAccessibilityService service = Robolectric.setupService(MAccessibilityService.class);
        call(AnalyticsService.class, service, "onServiceConnected");
        settle();
        return service;
    }

    // A key press: down, then up, as the system hands it to onKeyEvent.
    public static void press(MAccessibilityService service, int keyCode) throws Exception {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        call(MAccessibilityService.class, service, "onKeyEvent", down);
        call(MAccessibilityService.class, service, "onKeyEvent", KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        settle();
    }

    // Lets the worker thread and the main looper finish what the last step started.
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Every window added so far, oldest first.
    public static List<View> windows() {
        Context context = RuntimeEnvironment.getApplication();
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    public static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
