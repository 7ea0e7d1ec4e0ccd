/*
 * Checks the app-blacklist screen against launcher apps registered with the package manager, with
 * the saved selection kept in the "blacklist" string set. Each test opens the screen, settles its
 * background work, and lays the list out large enough to hold every row. Rows are then found by
 * their label. The shared app cache is cleared before each test so one test's loaded list does not
 * leak into the next.
 */
package com.welvelia.volume.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.welvelia.volume.AppDriver;
import com.welvelia.volumo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void apps() {
        AppCache.INSTANCE.clear(); // the cache outlives a test, as it outlives a screen
        // Beta is added before Alpha so the order on screen shows that the list is sorted by
        // label, not by registration order.
        addLauncherApp("org.beta", "Beta");
        addLauncherApp("org.alpha", "Alpha");
    }

    private void addLauncherApp(String pkg, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        // nonLocalizedLabel gives the label the list shows without needing a string resource.
        ri.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private ActivityController<BlacklistActivity> open() throws Exception {
        ActivityController<BlacklistActivity> c = Robolectric.buildActivity(BlacklistActivity.class).setup();
        // settle lets the list load on its worker thread and be posted back before the test reads
        // it.
        AppDriver.settle();
        return c;
    }

    private static RecyclerView list(BlacklistActivity a) {
        RecyclerView list = a.findViewById(R.id.apps_list);
        // An exact height of 20000 pixels makes the RecyclerView bind and lay out every row.
        // getChildCount then covers all apps, and child order matches list order.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 20000);
        return list;
    }

    private static List<String> labels(BlacklistActivity a) {
        RecyclerView list = list(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.h2042)).getText().toString());
        }
        return out;
    }

    private static MaterialCardView card(BlacklistActivity a, String label) {
        RecyclerView list = list(a);
        // For a missing label indexOf gives -1, getChildAt returns null for it, and the test then
        // fails on use.
        return (MaterialCardView) list.getChildAt(labels(a).indexOf(label));
    }

    // The launchable apps are listed by name, blacklisted ones checked; taps toggle, and
    // leaving the screen saves the selection, each time it is left.
    @Test
    public void listsAppsAndSavesTogglesOnLeaving() throws Exception {
        // apply is enough because the screen reads the same in-memory preferences.
        prefs.edit().putStringSet("blacklist", new HashSet<>(Arrays.asList("org.beta"))).apply();
        ActivityController<BlacklistActivity> c = open();
        BlacklistActivity a = c.get();
        List<String> labels = labels(a);
        assertTrue(labels.toString(), labels.indexOf("Alpha") >= 0 && labels.indexOf("Alpha") < labels.indexOf("Beta"));
        assertEquals(View.GONE, a.findViewById(R.id.loading_progress).getVisibility());
        assertTrue(card(a, "Beta").isChecked());
        assertFalse(card(a, "Alpha").isChecked());

        card(a, "Beta").performClick();
        card(a, "Alpha").performClick();
        assertTrue(card(a, "Alpha").isChecked());
        // A pause and resume counts as leaving. The saved set is then just Alpha, since Beta was
        // unticked.
        c.pause().resume();
        assertEquals(new HashSet<>(Arrays.asList("org.alpha")), prefs.getStringSet("blacklist", null));
        card(a, "Beta").performClick();
        // After this click and the full teardown both apps are saved, so leaving a second time
        // saves again.
        a.findViewById(R.id.q2091).performClick();
        c.pause().stop().destroy();
        assertEquals(new HashSet<>(Arrays.asList("org.alpha", "org.beta")), prefs.getStringSet("blacklist", null));
    }

    // Back leaves and discards the taps made since the last save (also after the screen was left
    // and resumed); the loaded list is kept for the next visit until Back clears it.
    @Test
    public void backDiscardsAndClearsTheCache() throws Exception {
        prefs.edit().putStringSet("blacklist", new HashSet<>(Arrays.asList("org.beta"))).apply();
        // Opening and closing once fills the cache. Gamma is registered after that, so the next
        // visit shows the cached list without it.
        open().pause().stop().destroy();
        addLauncherApp("org.gamma", "Gamma");
        ActivityController<BlacklistActivity> c = open();
        assertFalse(labels(c.get()).contains("Gamma"));

        card(c.get(), "Alpha").performClick();
        c.pause().resume();
        HashSet<String> saved = new HashSet<>(Arrays.asList("org.beta", "org.alpha"));
        assertEquals(saved, prefs.getStringSet("blacklist", null));
        // This tap comes after the last save, so Back must drop it and the saved set stays Beta
        // and Alpha.
        card(c.get(), "Beta").performClick();
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertEquals(saved, prefs.getStringSet("blacklist", null));
        // A fresh visit after Back lists Gamma, which shows the cache was cleared and the apps
        // were reloaded.
        assertTrue(labels(open().get()).contains("Gamma"));
    }
}
