package com.welvelia.volume;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.welvelia.volume.services.MAccessibilityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Drives the app the way the system does: binds the service, sends keys, runs the loopers.
public final class AppDriver {

    // The info the system holds for the connected service: read by getServiceInfo, replaced by
    // setServiceInfo.
    public static AccessibilityServiceInfo info;

    // Binds the accessibility service and connects it through its client binder, as the system
    // does. The connection starts from the info the system parses from the service's XML.
    public static MAccessibilityService connectService() throws Exception {
        // A device always has a home screen; the service looks its package up.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        ResolveInfo resolve = new ResolveInfo();
        // GET_META_DATA keeps the service's meta-data, which AccessibilityServiceInfo parses for
        // its settings.
        resolve.serviceInfo = context.getPackageManager().getServiceInfo(
                new ComponentName(context, MAccessibilityService.class), PackageManager.GET_META_DATA);
        // The field is static, so each connect replaces whatever an earlier test left.
        info = new AccessibilityServiceInfo(resolve, context);
        // Every call on the connection ends here. Calls not handled get false, 0, 0f or null.
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                AppDriver.class.getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getServiceInfo")) return info;
                    // The stored info is what the next getServiceInfo returns; the void call then
                    // falls through to null.
                    if (method.getName().equals("setServiceInfo")) info = (AccessibilityServiceInfo) args[0];
                    Class<?> returnType = method.getReturnType();
                    if (returnType == boolean.class) return false;
                    if (returnType == int.class) return 0;
                    return returnType == float.class ? 0f : null;
                });
        MAccessibilityService service = Robolectric.setupService(MAccessibilityService.class);
        IAccessibilityServiceClient client = IAccessibilityServiceClient.Stub.asInterface(
                service.onBind(new Intent(AccessibilityService.SERVICE_INTERFACE)));
        // init is the client call the system makes after binding; settle runs what it queues.
        client.init(connection, 7, new Binder());
        settle();
        return service;
    }

    // A key press: down, then up, as the system hands it to onKeyEvent.
    public static void press(MAccessibilityService service, int keyCode) throws Exception {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        call(MAccessibilityService.class, service, "onKeyEvent", down);
        // The up event is a copy of the down with only the action changed, so key code and times
        // match.
        call(MAccessibilityService.class, service, "onKeyEvent", KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        settle();
    }

    // Runs what the app's worker threads and the main looper have queued, until both are quiet:
    // each side queues work for the other, and the workers are real threads.
    public static void settle() throws InterruptedException {
        // Four rounds let work that passes between a worker and the main looper a few times
        // finish; longer chains need more rounds.
        for (int round = 0; round < 4; round++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only handler threads whose looper has started can take a post.
                if (!(t instanceof HandlerThread) || ((HandlerThread) t).getLooper() == null) continue;
                CountDownLatch done = new CountDownLatch(1);
                // The marker runs after everything already queued on that worker. post returns
                // false when the looper is quitting, and then there is no wait. The 5 s cap keeps
                // a stuck worker from hanging the test.
                if (new Handler(((HandlerThread) t).getLooper()).post(done::countDown))
                    done.await(5, TimeUnit.SECONDS);
            }
            // Then the main looper runs what the workers posted to it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Every window added so far, oldest first.
    public static List<View> windows() {
        Context context = RuntimeEnvironment.getApplication();
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    // The window added under this title (the panel is "VolumeController", the strip "VolumeGesture").
    public static View window(String title) {
        for (View v : windows()) {
            // Views without window layout params are skipped. The title is a CharSequence, hence
            // contentEquals.
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && title.contentEquals(((WindowManager.LayoutParams) v.getLayoutParams()).getTitle())) return v;
        }
        return null;
    }

    public static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
        // Matches by name and argument count only, and the first match wins. Only methods declared
        // on owner itself are searched.
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object field(Class<?> owner, Object target, String name) throws Exception {
        // Only fields declared on owner itself are found, not inherited ones.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
