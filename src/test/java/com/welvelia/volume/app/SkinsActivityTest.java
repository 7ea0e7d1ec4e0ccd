package com.welvelia.volume.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingController;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.card.MaterialCardView;
import com.welvelia.volume.AppDriver;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volumo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkinsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Runs after every test, so a purchase turned on by one test never reaches the next one's
     * billing answer.
     */
    @After
    public void noPurchase() {
        BillingController.setPurchasedForTest(false);
    }

    /**
     * setup() takes the screen through create, start and resume; idling the main looper then runs
     * the work it posted, so tests see the bound list and any billing answer.
     */
    private ActivityController<SkinsActivity> open() {
        ActivityController<SkinsActivity> c = Robolectric.buildActivity(SkinsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    // The skin's card, found by the tag the adapter puts on it.
    private static View card(SkinsActivity a, String skin) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // A RecyclerView only builds the items that fit, so a 1000 x 20000 px layout gives every
        // skin card a view that findViewWithTag can reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        View v = list.findViewWithTag(skin);
        // The skin is the failure message, so a missing card names itself.
        assertNotNull(skin, v);
        return v;
    }

    private static void tryButton(SkinsActivity a, String skin) {
        card(a, skin).findViewById(R.id.try_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(SkinsActivity a, String skin) {
        card(a, skin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The next message the screen sent to the service, or -1 when it sent none.
    private int nextMessage() {
        // Each call takes the intent off the queue, so a message is read once; an intent without
        // the extra also reads as -1.
        Intent i = shadowOf(app).getNextStartedService();
        if (i == null) return -1;
        assertEquals(MAccessibilityService.class.getName(), i.getComponent().getClassName());
        return i.getIntExtra("com.welvelia.volume.intent.MESSAGE", -1);
    }

    // Choosing a skin saves it, and the service shows the panel in it.
    @Test
    public void selectingSkinSavesItAndShowsPanel() throws Exception {
        // The service is connected first, so the window count taken next is its baseline.
        MAccessibilityService service = AppDriver.connectService();
        int before = AppDriver.windows().size();
        SkinsActivity a = open().get();
        select(a, "oxygen");
        assertEquals("oxygen", prefs.getString("skin_spec", null));
        assertEquals(136, prefs.getInt("slider_height", 0));
        assertTrue(((MaterialCardView) card(a, "oxygen")).isChecked());
        // A started service is only recorded, so the test hands the intent to onStartCommand
        // itself.
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(2, message.getIntExtra("com.welvelia.volume.intent.MESSAGE", -1));
        AppDriver.call(MAccessibilityService.class, service, "onStartCommand", message, 0, 1);
        AppDriver.settle();
        assertTrue(AppDriver.windows().size() > before);
    }

    // A One UI skin without pro offers the upgrade; billing answers unpaid, nothing changes.
    @Test
    public void proSkinWithoutProShowsUpgradePromptOnly() {
        prefs.edit().putString("skin_spec", "aosp").apply();
        SkinsActivity a = open().get();
        for (String skin : new String[] {"one", "ios"}) {
            select(a, skin);
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            // The positive button asks billing to buy; in this build billing refuses with a toast.
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Purchases are not available in this build.", ShadowToast.getTextOfLatestToast());
            assertEquals("aosp", prefs.getString("skin_spec", null));
            assertFalse(a.isPro);
            // A locked skin sends the service no message.
            assertEquals(-1, nextMessage());
            // The locked card keeps its pro badge.
            assertNotNull(((TextView) card(a, skin).findViewById(R.id.skin_name)).getCompoundDrawablesRelative()[2]);
        }
    }

    // The list ends with a native ad card unless the screen comes in with pro.
    @Test
    public void nativeAdCardOnlyWithoutPro() throws Exception {
        assertNotNull(adView(open().get()));
        // The same screen built with the "pro" extra set to true.
        assertNull(adView(Robolectric.buildActivity(SkinsActivity.class,
                new Intent(app, SkinsActivity.class).putExtra("pro", true)).setup().get()));
    }

    // Scrolls to the end of the list and returns the ad shown there, if any.
    private static View adView(SkinsActivity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // The ad card is the list's last item, so scrolling there makes it a child to find.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppDriver.settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every item's root must be a ViewGroup; the ad card is the one whose first child is a
            // UnifiedNativeAdView.
            ViewGroup item = (ViewGroup) list.getChildAt(i);
            if (item.getChildCount() > 0 && item.getChildAt(0) instanceof UnifiedNativeAdView) return item.getChildAt(0);
        }
        return null;
    }

    // A tried skin is saved and shown until the screen is left, then the old one returns.
    @Test
    public void triedSkinRevertsOnLeaving() {
        prefs.edit().putString("skin_spec", "aosp").apply();
        ActivityController<SkinsActivity> c = open();
        tryButton(c.get(), "miui");
        assertEquals("miui", prefs.getString("skin_spec", null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, nextMessage());
        // The toolbar click only finishes the screen; the saved skin changes back at pause,
        // checked next.
        c.get().findViewById(R.id.toolbar).performClick();
        assertTrue(c.get().isFinishing());
        c.pause();
        assertEquals("aosp", prefs.getString("skin_spec", null));
    }

    // Trial rules: the revert never lands on a One UI skin (a pro skin may be tried freely), a
    // second trial still reverts to the skin saved before the first, and a selection after a
    // trial is kept.
    @Test
    public void trialRevertRules() {
        prefs.edit().putString("skin_spec", "one").apply();
        ActivityController<SkinsActivity> c = open();
        tryButton(c.get(), "ios");
        assertEquals("ios", prefs.getString("skin_spec", null));
        // The saved skin was One UI, so the revert writes "paranoid" instead of "one".
        c.pause();
        assertEquals("paranoid", prefs.getString("skin_spec", null));

        c.resume();
        // Two trials in one visit: the revert still targets the skin saved before the first.
        tryButton(c.get(), "miui");
        tryButton(c.get(), "cOS");
        c.pause();
        assertEquals("paranoid", prefs.getString("skin_spec", null));

        c.resume();
        tryButton(c.get(), "miui");
        // Selecting after a trial replaces the revert target, so pause keeps "cOS".
        select(c.get(), "cOS");
        c.pause();
        assertEquals("cOS", prefs.getString("skin_spec", null));
    }

    // The lock tip for status/nav/ios shows once per skin; closing it expands the panel (message 3).
    @Test
    public void lockTipShowsOncePerSkin() {
        prefs.edit().putString("skin_spec", "aosp").apply();
        SkinsActivity a = open().get();
        select(a, "status");
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.lock_manually_toggle_message),
                ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        // Message 2 comes on selecting, message 3 only once the tip is dismissed.
        assertEquals(2, nextMessage());
        tip.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, nextMessage());

        // Switching away makes the next "status" a fresh selection.
        select(a, "aosp");
        // Clears the latest dialog, so null below proves no new tip opened.
        ShadowDialog.reset();
        select(a, "status");
        assertEquals("status", prefs.getString("skin_spec", null));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // With pro from billing, the One UI skins unlock and the ad card leaves the list.
    @Test
    public void proFromBillingUnlocksOneUiSkins() throws Exception {
        // Set before open, so the screen starts with pro.
        BillingController.setPurchasedForTest(true);
        SkinsActivity a = open().get();
        assertTrue(a.isPro);
        assertNull(adView(a));
        // Index 2 of the relative drawables is the end one, where the pro badge sits; null means
        // no badge.
        assertNull(((TextView) card(a, "one").findViewById(R.id.skin_name)).getCompoundDrawablesRelative()[2]);
        select(a, "one");
        assertEquals("one", prefs.getString("skin_spec", null));
        assertEquals(2, nextMessage());
    }
}
