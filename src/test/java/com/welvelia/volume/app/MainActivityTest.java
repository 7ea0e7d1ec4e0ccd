/*
 * Drives MainActivity under Robolectric. It checks what the activity writes to preferences, what
 * its status line and permission rows show for a given accessibility and Do Not Disturb state, and
 * which screens, dialogs and intents its cards, sheets and tips start. The system side is set
 * through shadows before start(): the enabled accessibility list, notification-policy access,
 * resolvable intents and system properties. Started activities and services are read back from the
 * application shadow one at a time, and idle() runs the main looper forward for animations and
 * delays. The interstitial counter is zeroed before each test, and the billing flag and property
 * overrides are reset after it.
 */
package com.welvelia.volume.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import app.billing.BillingController;
import com.welvelia.volume.AppDriver;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volumo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

// The main screen through MainActivity: defaults, status, cards, info sheet, consent, permissions panel, tips, ads.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowInterstitialAd.class)
public class MainActivityTest {

    // Counts the interstitials the app shows (the ads stand-in only marks its own instance).
    @Implements(value = InterstitialAd.class, isInAndroidSdk = false)
    public static class ShadowInterstitialAd {
        /**
         * This field is static so the test can read it without the ad object. setUp zeroes it
         * because it outlives a test.
         */
        static int shown;

        @Implementation
        protected void show() {
            // The call is counted instead of shown, so nothing is drawn.
            shown++;
        }
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowInterstitialAd.shown = 0;
    }

    @After
    public void tearDown() {
        // Both settings are process-wide and would otherwise carry into the next test.
        BillingController.setPurchasedForTest(false);
        ShadowSystemProperties.reset();
    }

    private ActivityController<MainActivity> start() {
        // setup runs create, start and resume, so the screen is on and its first-start work is
        // done when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // A user who already answered both consents: no sheet, no GDPR dialog.
    private void consentsKnown() {
        // acc_consent_acted skips the consent sheet, and a stored gdpr consent skips the GDPR
        // dialog. noInterstitialBeforeAdsConsent leaves out the gdpr value to get that dialog.
        prefs.edit().putBoolean("acc_consent_acted", true).putBoolean("acc_consent", true).apply();
        app.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit().putString("consent", "NON_PERSONAL_CONSENT_ONLY").apply();
    }

    // The main card that shows the given text (the tips card may sit above them).
    private static View card(MainActivity a, int text) {
        ViewGroup cards = a.findViewById(R.id.y2334);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View v = cards.getChildAt(i);
            // Cards are matched by their text against the string resource, so a card whose text
            // changed is not found and the test fails here.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(a.getString(text))) return v;
        }
        throw new AssertionError("no card " + a.getString(text));
    }

    private static Switch permissionSwitch(MainActivity a, int row) {
        // The switch is the third child of the row at this index in R.id.h2449. The tests use row
        // 0 and row 1.
        return (Switch) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.h2449)).getChildAt(row)).getChildAt(2);
    }

    // Enables the service as the system lists it; null disables it.
    private void enableService(Integer eventTypes) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(new ComponentName(app, MAccessibilityService.class));
        // An event mask of 0 still lists the service as enabled, unlike null, which gives an empty
        // list.
        if (eventTypes != null) info.eventTypes = eventTypes;
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(eventTypes == null ? Collections.emptyList() : Collections.singletonList(info));
    }

    private void resolvable(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        // The shadow package manager then resolves this intent to this package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent nextActivity() {
        // Each call takes the oldest started activity not yet read, so calls follow the order the
        // screens were started.
        return shadowOf(app).getNextStartedActivity();
    }

    private static TextView statusView(MainActivity a) {
        ViewGroup cards = a.findViewById(R.id.y2334);
        View first = cards.getChildAt(0);
        // When the tips card is present it sits first, and the status line is then the second
        // child.
        return (TextView) (first instanceof TipsLayout ? cards.getChildAt(1) : first);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Dialog buttons hand the click to the dialog's handler; the looper runs it.
    private static void press(android.app.Dialog d, int which) {
        // The GDPR dialog is a framework AlertDialog and the others are appcompat ones, so both
        // kinds are handled.
        View b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which);
        b.performClick();
        // The click handler runs through the main looper, so the looper runs briefly before the
        // result is checked.
        idle(10);
    }

    private static String alertTitle(AlertDialog d) {
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    // Defaults

    @Test
    public void firstStartWritesDefaults() {
        // A fresh install has no preferences, so every key checked below was written by this first
        // start.
        MainActivity a = start().get();

        assertEquals(new HashSet<>(Arrays.asList("2", "5", "4")), prefs.getStringSet("expanded_streams", null));
        assertEquals(R.id.i2068, prefs.getInt("controller_side", 0));
        assertEquals("paranoid", prefs.getString("skin_spec", null));
        assertEquals(174, prefs.getInt("slider_height", 0));
        assertEquals(24, prefs.getInt("gesture_width", 0));
        // Two packages are blacklisted by default. The repair test counts on that number.
        assertEquals(new HashSet<>(Arrays.asList("com.snapchat.android", "com.zhiliaoapp.musically")), prefs.getStringSet("blacklist", null));
        int accent = a.getResources().getColor(R.color.v268);
        int accent2 = a.getResources().getColor(R.color.h255);
        assertEquals(accent, prefs.getInt("color_accent", 0));
        assertEquals(accent, prefs.getInt("color_accent_dark", 0));
        // The light and dark backgrounds are fixed colours, while both accent pairs come from
        // colour resources.
        assertEquals(0xFFFFFFFF, prefs.getInt("color_background", 0));
        assertEquals(0xFF282828, prefs.getInt("color_background_dark", 0));
        assertEquals(accent2, prefs.getInt("color_accent2", 0));
        assertEquals(accent2, prefs.getInt("color_accent_dark2", 0));
        // first_start is written as false so the next start takes the repair path.
        assertFalse(prefs.getBoolean("first_start", true));
    }

    @Test
    public void laterStartRepairsMissingOrZeroValues() {
        // An older install: dark accent saved as 0, gesture width and blacklist missing, the old float offset.
        prefs.edit().putBoolean("first_start", false).putString("skin_spec", "ios")
                .putInt("color_accent_dark", 0).putInt("color_accent2", 0xFF00FF00)
                .putFloat("controller_offset", 3.5f).apply();
        MainActivity a = start().get();

        // A dark accent saved as 0 is replaced with the default accent, while the non-zero
        // color_accent2 is kept.
        assertEquals(a.getResources().getColor(R.color.v268), prefs.getInt("color_accent_dark", 0));
        assertEquals(0xFF282828, prefs.getInt("color_background_dark", 0));
        assertEquals(0xFF00FF00, prefs.getInt("color_accent2", 0));
        assertEquals(24, prefs.getInt("gesture_width", 0));
        // The missing blacklist is filled with the two default packages.
        assertEquals(2, prefs.getStringSet("blacklist", null).size());
        // The old float offset is removed, not converted.
        assertFalse(prefs.contains("controller_offset"));
        assertEquals("ios", prefs.getString("skin_spec", null));

        // The current int offset and an emptied blacklist are the user's and stay.
        prefs.edit().putInt("controller_offset", 40).putStringSet("blacklist", new HashSet<>()).apply();
        // A second start must leave an int offset and an empty blacklist alone, so only a missing
        // key is refilled.
        start();
        assertEquals(40, prefs.getInt("controller_offset", 0));
        assertTrue(prefs.getStringSet("blacklist", null).isEmpty());
    }

    // Status line

    @Test
    public void statusFollowsServiceState() {
        consentsKnown();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        View fab = a.findViewById(R.id.r2147);
        // With no service enabled the status shows R.string.c2807, the switch is off and the fab
        // is not activated.
        assertEquals(a.getString(R.string.c2807), statusView(a).getText().toString());
        assertFalse(permissionSwitch(a, 1).isChecked());
        assertFalse(fab.isActivated());

        enableService(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        // The status is read again on resume, so a pause and resume is how a return from the
        // settings screen reaches the activity.
        c.pause().resume();
        assertEquals(a.getString(R.string.x2808), statusView(a).getText().toString());
        assertTrue(permissionSwitch(a, 1).isChecked());
        assertTrue(fab.isActivated());

        enableService(null);
        c.pause().resume();
        assertEquals(a.getString(R.string.c2807), statusView(a).getText().toString());
        assertFalse(permissionSwitch(a, 1).isChecked());
        assertFalse(fab.isActivated());
    }

    @Test
    public void statusNeedsEventsAndOnMiui11DndAccess() {
        consentsKnown();
        // Enabled but receiving no events: the switch is on, the status still missing.
        enableService(0);
        MainActivity a = start().get();
        assertTrue(permissionSwitch(a, 1).isChecked());
        assertEquals(a.getString(R.string.c2807), statusView(a).getText().toString());
        View dndRow = ((ViewGroup) a.findViewById(R.id.h2449)).getChildAt(0);
        // Without the system property set below, the Do Not Disturb row is hidden.
        assertEquals(View.GONE, dndRow.getVisibility());

        // MIUI 11 also needs Do Not Disturb access; its row shows until it is granted.
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V11");
        enableService(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        ActivityController<MainActivity> c = start();
        a = c.get();
        dndRow = ((ViewGroup) a.findViewById(R.id.h2449)).getChildAt(0);
        assertEquals(View.VISIBLE, dndRow.getVisibility());
        assertFalse(permissionSwitch(a, 0).isChecked());
        assertEquals(a.getString(R.string.c2807), statusView(a).getText().toString());

        // The row opens the DND-access prompt, whose button opens the system screen.
        dndRow.performClick();
        AlertDialog prompt = latestAlert();
        assertEquals(a.getString(R.string.m2747), alertTitle(prompt));
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());

        // The panel is taller for the extra row.
        a.findViewById(R.id.r2147).performClick();
        idle(400);
        // The panel measures 306 here, against 236 in permissionsPanelOpensAndCloses, so the extra
        // row adds 70.
        assertEquals(306, a.findViewById(R.id.g2289).getHeight());

        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        // Granting access and resuming hides the row and lets the status reach R.string.x2808.
        c.pause().resume();
        assertEquals(View.GONE, dndRow.getVisibility());
        assertEquals(a.getString(R.string.x2808), statusView(a).getText().toString());
    }

    // Accessibility settings

    @Test
    public void accessibilityRowOpensSettings() {
        consentsKnown();
        MainActivity a = start().get();
        View row = ((ViewGroup) a.findViewById(R.id.h2449)).getChildAt(1);
        // The service's flattened component name. The intent carries it both as a plain extra and
        // inside the show_fragment_args bundle.
        String service = "com.welvelia.volumo/com.welvelia.volume.services.MAccessibilityService";

        row.performClick();
        Intent intent = nextActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, intent.getAction());
        assertEquals(service, intent.getStringExtra(":settings:fragment_args_key"));
        assertEquals(service, intent.getBundleExtra(":settings:show_fragment_args").getString(":settings:fragment_args_key"));
        assertEquals(a.getString(R.string.c2755), ShadowToast.getTextOfLatestToast());

        // Where the vendor screen exists it is preferred.
        Intent vendor = new Intent("com.samsung.accessibility.installed_service");
        resolvable(vendor, "com.samsung.accessibility");
        row.performClick();
        assertEquals(vendor.getAction(), nextActivity().getAction());
        // The vendor screen is removed again so the next click has nothing to resolve.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(vendor, "com.samsung.accessibility");

        // No settings screen at all: an alert tells the user to look manually.
        shadowOf(app).checkActivities(true);
        // With checkActivities on, starting an unresolvable intent throws. No activity is recorded
        // and the app falls back to the alert.
        row.performClick();
        assertNull(nextActivity());
        assertEquals("Not found", alertTitle(latestAlert()));
    }

    // Permissions panel

    @Test
    public void permissionsPanelOpensAndCloses() {
        consentsKnown();
        MainActivity a = start().get();
        PermissionsLayout panel = a.findViewById(R.id.g2289);
        View fab = a.findViewById(R.id.r2147);
        assertEquals(View.GONE, panel.getVisibility());

        fab.performClick();
        // 400 ms lets the opening animation finish before the size and state are read.
        idle(400);
        assertTrue(panel.isShowing());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 236 is the panel's height without the Do Not Disturb row.
        assertEquals(236, panel.getHeight());
        // The screen behind shrinks and turns grey.
        View screen = a.findViewById(R.id.j2094);
        assertEquals(0.9f, screen.getScaleX(), 0.001f);
        // The screen behind has a hardware layer only while the panel is open, and goes back to
        // none once it closes.
        assertEquals(View.LAYER_TYPE_HARDWARE, screen.getLayerType());
        a.findViewById(R.id.permissions_close).performClick();
        idle(400);
        assertFalse(panel.isShowing());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1f, screen.getScaleX(), 0.001f);
        assertEquals(View.LAYER_TYPE_NONE, screen.getLayerType());

        // A tap on the status goes to the fab; a second tap there closes it again.
        statusView(a).performClick();
        idle(400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        fab.performClick();
        idle(400);
        assertEquals(View.GONE, panel.getVisibility());

        // Long press opens; Back closes it before it leaves the screen.
        statusView(a).performLongClick();
        idle(400);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The first Back closes the panel and keeps the activity. Only the second one finishes it.
        a.onBackPressed();
        idle(400);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // The fab sits 7 dp into the status text and follows it when the screen scrolls.
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void fabFollowsTheStatusText() throws Exception {
        consentsKnown();
        MainActivity a = start().get();
        View fab = a.findViewById(R.id.r2147);
        int[] status = new int[2];
        statusView(a).getLocationInWindow(status);
        // The fab's x and y are the status text's window position plus 7.
        assertEquals(status[0] + 7, fab.getX(), 0f);
        assertEquals(status[1] + 7, fab.getY(), 0f);

        ((View) a.findViewById(R.id.j2094).getParent()).scrollTo(0, 30);
        // The frame after a scroll tells the scroll listeners (Robolectric draws no frames).
        AppDriver.call(ViewTreeObserver.class, a.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        // Scrolling the content by 30 moves the fab up by 30 along with the status.
        assertEquals(status[1] + 7 - 30, fab.getY(), 0f);
    }

    @Test
    public void openPanelClosesItselfOnceAllIsGranted() {
        consentsKnown();
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        PermissionsLayout panel = a.findViewById(R.id.g2289);
        a.findViewById(R.id.r2147).performClick();
        idle(400);

        enableService(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        c.pause().resume();
        // 300 ms after resume the panel is still up, and by 900 ms it has closed on its own.
        idle(300);
        assertEquals(View.VISIBLE, panel.getVisibility());
        idle(600);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(a.findViewById(R.id.r2147).isActivated());
    }

    // Cards and info sheet

    @Test
    public void cardsOpenScreensAndInfoSheet() {
        consentsKnown();
        MainActivity a = start().get();

        card(a, R.string.main_skins).performClick();
        Intent skins = nextActivity();
        assertEquals(SkinsActivity.class.getName(), skins.getComponent().getClassName());
        // The billing stand-in answers unpaid.
        assertFalse(skins.getBooleanExtra("pro", true));
        card(a, R.string.main_settings).performClick();
        Intent settings = nextActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(settings.getBooleanExtra("pro", true));
        card(a, R.string.main_blacklist).performClick();
        assertEquals(BlacklistActivity.class.getName(), nextActivity().getComponent().getClassName());

        card(a, R.string.main_info).performClick();
        // 1000 ms lets the sheet and its items finish appearing, and each of the 7 items must be
        // fully opaque by then.
        idle(1000);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog);
        assertTrue(sheet.isShowing());
        InfoMenuView menu = sheet.findViewById(R.id.info_menu);
        assertEquals(7, menu.getChildCount());
        for (int i = 0; i < 7; i++) assertEquals(1f, menu.getChildAt(i).getAlpha(), 0f);
    }

    private InfoMenuView openInfoSheet(MainActivity a) {
        card(a, R.string.main_info).performClick();
        // The sheet is the latest dialog, and the menu is read from it without idling.
        return ShadowDialog.getLatestDialog().findViewById(R.id.info_menu);
    }

    @Test
    public void infoSheetItemsStartWhatTheyShould() {
        consentsKnown();
        MainActivity a = start().get();
        InfoMenuView menu = openInfoSheet(a);

        // Item 0 is not tapped. Items 1 to 6 each start one thing.
        menu.getChildAt(1).performClick();
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, which is read back from EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(a.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        menu.getChildAt(2).performClick();
        assertEquals("t.me", nextActivity().getData().getHost());
        menu.getChildAt(3).performClick();
        // Item 3 opens the store page for this app's own package.
        assertEquals(Uri.parse("market://details?id=" + a.getPackageName()), nextActivity().getData());
        menu.getChildAt(4).performClick();
        assertEquals("t.me", nextActivity().getData().getHost());
        menu.getChildAt(5).performClick();
        assertEquals("/store/apps/dev", nextActivity().getData().getPath());

        menu.getChildAt(6).performClick();
        AlertDialog dnd = latestAlert();
        assertEquals(a.getString(R.string.m2747), alertTitle(dnd));
        press(dnd, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void infoSheetItemsWithoutApps() {
        consentsKnown();
        MainActivity a = start().get();
        InfoMenuView menu = openInfoSheet(a);
        // From here on, an intent that nothing resolves throws instead of being recorded, so each
        // item's fallback is reached.
        shadowOf(app).checkActivities(true);

        // No mail app: a toast instead of the chooser.
        menu.getChildAt(1).performClick();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        // No Telegram or browser: nothing happens.
        menu.getChildAt(2).performClick();
        assertNull(nextActivity());
        // No store app: the store's web page.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + a.getPackageName()));
        // Only the web form of the store page resolves, so the app must fall back to it.
        resolvable(web, "com.example.browser");
        menu.getChildAt(3).performClick();
        assertEquals(web.getData(), nextActivity().getData());
    }

    // Consent sheet

    private BottomSheetDialog consentSheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof BottomSheetDialog);
        return (BottomSheetDialog) d;
    }

    private void assertMessage5Sent() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MAccessibilityService.class.getName(), service.getComponent().getClassName());
        // The service must be started with message 5 after either answer.
        assertEquals(5, service.getIntExtra("com.welvelia.volume.intent.MESSAGE", 0));
    }

    @Test
    public void consentSheetAccept() {
        // A stored ads consent skips the GDPR dialog, so the latest dialog is the consent sheet.
        app.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit().putString("consent", "PERSONAL_CONSENT").apply();
        MainActivity a = start().get();
        BottomSheetDialog sheet = consentSheet();
        assertTrue(sheet.isShowing());
        // It cannot be put away without an answer.
        sheet.onBackPressed();
        assertTrue(sheet.isShowing());
        // The text ends with the Telegram link.
        sheet.findViewById(android.R.id.text1).performClick();
        assertEquals("t.me", nextActivity().getData().getHost());

        // button2 accepts and saves acc_consent as true. Both answers also mark the question as
        // answered.
        sheet.findViewById(android.R.id.button2).performClick();
        assertFalse(sheet.isShowing());
        assertTrue(prefs.getBoolean("acc_consent", false));
        assertTrue(prefs.getBoolean("acc_consent_acted", false));
        assertMessage5Sent();

        // Once answered it is not asked again.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void consentSheetDeclineAsksFirst() {
        app.getSharedPreferences("gdpr", Context.MODE_PRIVATE).edit().putString("consent", "PERSONAL_CONSENT").apply();
        start();
        BottomSheetDialog sheet = consentSheet();

        // button1 declines, but it first opens a confirmation. Nothing is saved or sent until that
        // is confirmed.
        sheet.findViewById(android.R.id.button1).performClick();
        AlertDialog confirm = latestAlert();
        assertTrue(confirm.isShowing());
        assertFalse(prefs.contains("acc_consent_acted"));
        assertNull(shadowOf(app).getNextStartedService());
        // Cancelling the confirmation keeps the question open.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sheet.isShowing());
        assertFalse(prefs.contains("acc_consent_acted"));

        sheet.findViewById(android.R.id.button1).performClick();
        // Confirming the decline saves acc_consent false and acted true, and the service still
        // gets message 5.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(sheet.isShowing());
        assertFalse(prefs.getBoolean("acc_consent", true));
        assertTrue(prefs.getBoolean("acc_consent_acted", false));
        assertMessage5Sent();
    }

    // Tips

    @Test
    public void tipsOpenTheirHelpAndStayDismissed() {
        consentsKnown();
        MainActivity a = start().get();
        ViewGroup cards = a.findViewById(R.id.y2334);
        TipsLayout tips = (TipsLayout) cards.getChildAt(0);
        // Two tips are unseen at first, and each dismissal lowers the count by one.
        assertEquals("+2", ((TextView) tips.findViewById(R.id.tips_count)).getText().toString());
        // The tip body, child 1, stays hidden until the header, child 0, is tapped. A second tap
        // hides it again.
        assertEquals(View.GONE, tips.getChildAt(1).getVisibility());
        tips.getChildAt(0).performClick();
        idle(300);
        assertEquals(View.VISIBLE, tips.getChildAt(1).getVisibility());
        tips.getChildAt(0).performClick();
        idle(300);
        assertEquals(View.GONE, tips.getChildAt(1).getVisibility());

        // Background-kill tip: opens the help page, then goes.
        tips.getChildAt(1).findViewById(R.id.tip_dismiss).performClick();
        assertEquals("dontkillmyapp.com", nextActivity().getData().getHost());
        // seen_tip_1 keeps this tip from coming back. 400 ms later the next tip has taken its
        // place.
        assertTrue(prefs.getBoolean("seen_tip_1", false));
        idle(400);
        assertEquals("+1", ((TextView) tips.findViewById(R.id.tips_count)).getText().toString());

        // Notification-access tip: the dialog that leads to the access settings.
        tips.getChildAt(1).findViewById(R.id.tip_dismiss).performClick();
        AlertDialog access = latestAlert();
        assertEquals(a.getString(R.string.b2907), alertTitle(access));
        press(access, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextActivity().getAction());
        idle(400);
        // With no tips left, the card is removed from the list.
        assertFalse(tips.getParent() == cards);

        // Dismissed tips never come back.
        MainActivity again = start().get();
        assertFalse(((ViewGroup) again.findViewById(R.id.y2334)).getChildAt(0) instanceof TipsLayout);
    }

    // Interstitials and the pro state

    // Opens a main card, leaves for the new screen and comes back, as the user does.
    private static void navigate(ActivityController<MainActivity> c, int card) {
        card(c.get(), card).performClick();
        // navigate idles 100 ms between pause and resume. The last block of the interstitial test
        // leaves out that idle to check that the ad is dropped when the user is back first.
        c.pause();
        idle(100);
        c.resume();
    }

    @Test
    public void interstitialOnEveryFourthNavigation() {
        consentsKnown();
        ActivityController<MainActivity> c = start();
        navigate(c, R.string.main_skins);
        navigate(c, R.string.main_settings);
        navigate(c, R.string.main_blacklist);
        // The info sheet is no navigation.
        card(c.get(), R.string.main_info).performClick();
        idle(100);
        assertEquals(0, ShadowInterstitialAd.shown);
        navigate(c, R.string.main_skins);
        // The fourth navigation shows the first interstitial, and the next three show none.
        assertEquals(1, ShadowInterstitialAd.shown);
        for (int i = 0; i < 3; i++) navigate(c, R.string.main_settings);
        assertEquals(1, ShadowInterstitialAd.shown);

        // Back on the main screen before the ad loaded: it is not shown.
        card(c.get(), R.string.main_settings).performClick();
        // Pause and resume run back to back with no idle between them, so the screen is back
        // before the ad could show.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(c.get());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(c.get());
        idle(100);
        assertEquals(1, ShadowInterstitialAd.shown);
    }

    @Test
    public void noInterstitialBeforeAdsConsent() {
        prefs.edit().putBoolean("acc_consent_acted", true).apply();
        ActivityController<MainActivity> c = start();
        // Without a stored ads consent the framework GDPR alert is shown, read through
        // ShadowAlertDialog.
        android.app.AlertDialog gdpr = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gdpr.isShowing());
        for (int i = 0; i < 4; i++) navigate(c, R.string.main_skins);
        assertEquals(0, ShadowInterstitialAd.shown);

        // Once the user answers, the count starts.
        press(gdpr, DialogInterface.BUTTON_NEGATIVE);
        for (int i = 0; i < 4; i++) navigate(c, R.string.main_skins);
        // Counting starts from the answer, so the four navigations after it show exactly one
        // interstitial.
        assertEquals(1, ShadowInterstitialAd.shown);
    }

    @Test
    public void proFromBillingGetsNoInterstitialAndIsPassedOn() {
        // The purchased flag makes the app pro, and tearDown sets it back.
        BillingController.setPurchasedForTest(true);
        consentsKnown();
        ActivityController<MainActivity> c = start();
        for (int i = 0; i < 8; i++) navigate(c, R.string.main_skins);
        assertEquals(0, ShadowInterstitialAd.shown);
        // The oldest started screen, from the first skins navigation, carries pro as true.
        assertTrue(nextActivity().getBooleanExtra("pro", false));
    }
}
