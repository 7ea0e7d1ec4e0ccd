package com.welvelia.volume.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.BillingController;
import app.settings.support.VolumeSettingsFragment;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.jaredrummler.android.colorpicker.ColorPanelView;
import com.welvelia.volume.AppDriver;
import com.welvelia.volume.services.MAccessibilityService;
import com.welvelia.volume.services.NLService;
import com.welvelia.volumo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Robolectric gives each test a fresh application, so these default preferences start empty in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void noAnimations() {
        // As with animations off in the developer options: each frame of the colour group's
        // height animation re-lays out the whole list, which is slow on the host.
        animationScale(0f);
    }

    @After
    public void reset() {
        // The purchased flag outlives a single test. It is cleared so that only
        // proFromBillingRebuildsScreenOnce sees pro.
        BillingController.setPurchasedForTest(false);
        // The duration scale is process-wide, so it must be put back for the next test.
        animationScale(1f);
    }

    private static void animationScale(float scale) {
        // setDurationScale is hidden from the public SDK, hence the reflective call.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, scale));
    }

    private static void idle() {
        // Runs everything queued on the main looper, so posted saves, dialogs and fragment
        // transactions finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<SettingsActivity> open(boolean pro) {
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("pro", pro);
        // setup() drives create, start, post-create, resume and visible, so the list and its rows
        // exist on return.
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        return c;
    }

    private static VolumeSettingsFragment fragment(SettingsActivity a) {
        return (VolumeSettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    // The list row that shows the preference with this key (the list sits in a scroll view, so
    // every row is laid out).
    private static View row(SettingsActivity a, String key) {
        RecyclerView list = fragment(a).getListView();
        // Throws here if the key has no row: the position comes back as NO_POSITION and no view
        // holder is found.
        int pos = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    // A touch that grabs the slider and drags it to its end.
    private static void dragToEnd(Slider s) {
        float y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The touch starts mid-track so the slider takes it as a drag, not a scroll.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getWidth() / 2f, y, 0));
        // The last pixel inside the view. The slider clamps there to its upper bound, so the saved
        // value is the maximum.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, s.getWidth() - 1, y, 0));
        // The drag only counts as finished on ACTION_UP.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, s.getWidth() - 1, y, 0));
        idle();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    // Opens the streams dialog with the button, ticks one entry and confirms.
    private static void tickStream(SettingsActivity a, int entry) {
        click(a.findViewById(R.id.dialog_button));
        // PreferenceFragmentCompat shows its preference dialogs under this tag in its parent
        // manager.
        AlertDialog d = dialogFragment(fragment(a).getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        // A null view is enough for the list to toggle the checked item at this position.
        d.getListView().performItemClick(null, entry, entry);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    // The AlertDialog of the dialog fragment shown under this tag.
    private static AlertDialog dialogFragment(androidx.fragment.app.FragmentManager fm, String tag) {
        DialogFragment f = (DialogFragment) fm.findFragmentByTag(tag);
        // Null when nothing is shown under the tag. A dialog that is not an AlertDialog fails the
        // cast.
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    // The content of the latest bottom sheet.
    private static ViewGroup sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The bottom sheet's frame holds the sheet layout as its single child. The tests address
        // rows by their index in it.
        return (ViewGroup) ((ViewGroup) d.findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
    }

    // The side toggle, the three sliders and the preference switches each save their key; a
    // native ad shows below the list; the back button leaves.
    @Test
    public void eachControlSavesItsKey() throws Exception {
        SettingsActivity a = open(false).get();
        MaterialButtonToggleGroup side = a.findViewById(R.id.controller_side_group);
        click(side.findViewById(R.id.w2066));
        // The stored value is the checked button's resource id itself.
        assertEquals(R.id.w2066, prefs.getInt("controller_side", 0));
        click(side.findViewById(R.id.i2068));
        assertEquals(R.id.i2068, prefs.getInt("controller_side", 0));

        dragToEnd(a.findViewById(R.id.controller_offset_slider));
        // 300 is the offset slider's maximum, and also the height slider's. The timeout slider
        // goes up to 10000.
        assertEquals(300, prefs.getInt("controller_offset", 0));
        dragToEnd(a.findViewById(R.id.slider_height_slider));
        assertEquals(300, prefs.getInt("slider_height", 0));
        dragToEnd(a.findViewById(R.id.timeout_slider));
        assertEquals(10000, prefs.getInt("timeout", 0));

        for (String key : new String[] {"vibrate_at_limit", "dim_behind", "start_expanded"}) {
            click(row(a, key));
            assertTrue(key, prefs.getBoolean(key, false));
        }
        click(row(a, "show_media_output"));
        assertFalse(prefs.getBoolean("show_media_output", true));
        AppDriver.settle();
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ad_container)).getChildCount()); // the native ad
        click(a.findViewById(R.id.back_button));
        assertTrue(a.isFinishing());
    }

    // With a flat skin the side and the side sliders are locked; stored values are clamped into
    // the sliders' ranges.
    @Test
    public void flatSkinLocksSideControls() {
        // apply() updates the in-memory values at once, so the activity reads 999. It shows as
        // 300, the slider's upper bound.
        prefs.edit().putString("skin_spec", "status").putInt("controller_offset", 999).apply();
        SettingsActivity a = open(false).get();
        Slider offset = a.findViewById(R.id.controller_offset_slider);
        assertFalse(offset.isEnabled());
        assertEquals(300f, offset.getValue(), 0f);
        assertFalse(a.findViewById(R.id.slider_height_slider).isEnabled());
        assertFalse(a.findViewById(R.id.w2066).isEnabled());
        assertTrue(a.findViewById(R.id.timeout_slider).isEnabled());
    }

    // The checked-button and slider preferences save their keys.
    @Test
    public void buttonAndSliderPreferencesSave() {
        SettingsActivity a = open(false).get();
        click(row(a, "use_gesture"));
        assertTrue(prefs.getBoolean("use_gesture", false));
        click(row(a, "use_gesture"));
        assertFalse(prefs.getBoolean("use_gesture", true));
        Slider width = row(a, "gesture_width").findViewById(R.id.seekbar);
        // 24 is the default width, and 64 is the slider's end.
        assertEquals(24f, width.getValue(), 0f);
        dragToEnd(width);
        assertEquals(64, prefs.getInt("gesture_width", 0));
    }

    // show_media without notification access shows the access dialog and stays off; with
    // access it turns on. The dialog and the manage row lead to the access settings.
    @Test
    public void showMediaNeedsNotificationAccess() {
        SettingsActivity a = open(false).get();
        click(row(a, "show_media"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.w2745), message(d));
        assertFalse(prefs.getBoolean("show_media", false));
        assertFalse(((CompoundButton) row(a, "show_media").findViewById(R.id.switchWidget)).isChecked());
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // getNextStartedActivity consumes the intent, so the manage row's check below sees its own
        // start.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        click(row(a, "manage_notifications"));
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NLService.class), true);
        // Access is checked at click time, so the same click now succeeds.
        click(row(a, "show_media"));
        assertTrue(prefs.getBoolean("show_media", false));
    }

    // Access rules: stream "100" and show_media without access are dropped on resume (the stored set is
    // copied, so listeners such as the service's hear of it); choosing "100" with the "expanded
    // streams" button saves it and prompts, then it goes on the next resume.
    @Test
    public void streamsNeedingAccessDroppedOnResume() {
        prefs.edit().putStringSet("expanded_streams", new HashSet<>(Arrays.asList("2", "100")))
                .putBoolean("show_media", true).apply();
        List<String> changed = new ArrayList<>();
        // SharedPreferences holds its listeners weakly, so this lambda stays in a local until it
        // is unregistered. Otherwise it could be collected and miss the change.
        SharedPreferences.OnSharedPreferenceChangeListener l = (p, key) -> changed.add(key);
        // Registered before open, so the drop made during the first resume is recorded.
        prefs.registerOnSharedPreferenceChangeListener(l);
        ActivityController<SettingsActivity> c = open(false);
        assertEquals(new HashSet<>(Arrays.asList("2")), prefs.getStringSet("expanded_streams", null));
        assertFalse(prefs.getBoolean("show_media", true));
        assertTrue(changed.contains("expanded_streams"));

        SettingsActivity a = c.get();
        // Position 7 in the streams list is "100".
        tickStream(a, 7); // "100": media sessions
        assertEquals(a.getString(R.string.o2743), message(ShadowDialog.getLatestDialog()));
        // It is kept for now and only dropped by the next resume below.
        assertEquals(new HashSet<>(Arrays.asList("2", "100")), prefs.getStringSet("expanded_streams", null));
        // Leaving and coming back, which reruns the resume-time check.
        c.pause().resume();
        idle();
        assertEquals(new HashSet<>(Arrays.asList("2")), prefs.getStringSet("expanded_streams", null));
        prefs.unregisterOnSharedPreferenceChangeListener(l);
    }

    // A colour preference opens the picker and saves the chosen colour; the transparency
    // picker opens only with pro, which MainActivity passes as an extra (then no ad either).
    @Test
    public void colourPickerSavesAndTransparencyNeedsPro() throws Exception {
        SettingsActivity a = open(false).get();
        click(row(a, "color_accent"));
        // The picker fragment's tag is "color_" followed by the preference key.
        AlertDialog picker = dialogFragment(a.getSupportFragmentManager(), "color_color_accent");
        GridView grid = picker.findViewById(com.jaredrummler.android.colorpicker.R.id.gridView);
        // The adapter builds a fresh view for swatch 3. Clicking its panel selects that colour in
        // the picker.
        ColorPanelView swatch = grid.getAdapter().getView(3, null, grid).findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_color_panel_view);
        swatch.performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(swatch.getColor(), prefs.getInt("color_accent", 0));

        click(row(a, "color_transparency"));
        // Without pro, no picker fragment is ever added.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("color_color_transparency"));

        // A second activity, opened with the pro extra. Nothing is purchased here.
        SettingsActivity pro = open(true).get();
        click(row(pro, "color_transparency"));
        assertNotNull(dialogFragment(pro.getSupportFragmentManager(), "color_color_transparency"));
        AppDriver.settle();
        assertEquals(0, ((ViewGroup) pro.findViewById(R.id.ad_container)).getChildCount());
    }

    // Animate gradient without pro stores nothing and offers the pro dialog; "Upgrade" asks
    // billing, which answers unpaid; "Try" turns it on until the screen is left.
    @Test
    public void animateGradientWithoutProOpensProDialog() {
        ActivityController<SettingsActivity> c = open(false);
        SettingsActivity a = c.get();
        View gradient = row(a, "colors").findViewById(R.id.gradient_button);
        click(gradient);
        ViewGroup animateRow = (ViewGroup) sheet().getChildAt(1);
        assertEquals(View.VISIBLE, animateRow.getChildAt(0).getVisibility());
        click(animateRow.getChildAt(1));
        AlertDialog pro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(pro.isShowing());
        assertFalse(prefs.contains("animate_gradient"));
        // The neutral button is "Upgrade". Billing in this build answers with the toast below and
        // leaves isPro false.
        pro.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Purchases are not available in this build.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isPro);
        assertFalse(prefs.contains("animate_gradient"));

        click(gradient);
        click(((ViewGroup) sheet().getChildAt(1)).getChildAt(1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean("animate_gradient", false));
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(MAccessibilityService.class.getName(), message.getComponent().getClassName());
        assertEquals(2, message.getIntExtra("com.welvelia.volume.intent.MESSAGE", -1));
        // Pausing ends the trial and writes false back.
        c.pause();
        assertFalse(prefs.getBoolean("animate_gradient", true));
    }

    // The light/dark toggle picks which colour rows are enabled, the gradient switch enables
    // the second accents, and turning auto dark mode off goes back to light.
    @Test
    public void colourGroupEnablesRowsByMode() {
        SettingsActivity a = open(false).get();
        View group = row(a, "colors");
        VolumeSettingsFragment f = fragment(a);
        assertTrue(f.findPreference("color_accent").isEnabled());
        assertFalse(f.findPreference("color_accent_dark").isEnabled());
        click(group.findViewById(R.id.dark_button));
        assertFalse(f.findPreference("color_accent").isEnabled());
        assertTrue(f.findPreference("color_accent_dark").isEnabled());
        assertFalse(f.findPreference("color_accent_dark2").isEnabled());

        click(group.findViewById(R.id.gradient_button));
        // Child 0 of the gradient sheet is the use_gradient switch. Child 1 is the animate row.
        click(sheet().getChildAt(0));
        assertTrue(prefs.getBoolean("use_gradient", false));
        assertTrue(f.findPreference("color_accent_dark2").isEnabled());

        click(row(a, "auto_dark_mode"));
        assertFalse(prefs.getBoolean("auto_dark_mode", true));
        // Turning auto dark mode off also moves the toggle back to light.
        assertEquals(R.id.light_button, ((MaterialButtonToggleGroup) group.findViewById(R.id.toggle_group)).getCheckedButtonId());
        assertTrue(f.findPreference("color_accent").isEnabled());
        assertTrue(f.findPreference("color_accent2").isEnabled());
    }

    // In the wave sheet the sliders save, but the frequency stays locked without pro.
    @Test
    public void waveSheetLocksFrequencyWithoutPro() {
        SettingsActivity a = open(false).get();
        click(row(a, "colors").findViewById(R.id.wave_button));
        ViewGroup sheet = sheet();
        click(sheet.getChildAt(0));
        assertTrue(prefs.getBoolean("use_wave", false));
        ViewGroup number = (ViewGroup) sheet.getChildAt(2); // no skins hint for "paranoid"
        ((Slider) number.getChildAt(1)).setValue(5);
        assertEquals(5, prefs.getInt("wave_number", 0));
        ViewGroup frequency = (ViewGroup) sheet.getChildAt(4);
        // Child 1 of each row is its slider. The frequency slider stays disabled without pro.
        assertFalse(frequency.getChildAt(1).isEnabled());
        // The row, not the disabled slider, takes the click and shows the upgrade prompt.
        click(frequency);
        assertEquals(a.getString(R.string.upgrade_prompt_message), message(ShadowDialog.getLatestDialog()));
        assertFalse(prefs.contains("wave_frequency"));

        // With a skin that draws no waves, a hint leads to the skins screen.
        prefs.edit().putString("skin_spec", "aosp").apply();
        click(row(a, "colors").findViewById(R.id.wave_button));
        click(sheet().getChildAt(1).findViewById(R.id.skins_button));
        // The skins button also turns animate_wave on before leaving.
        assertTrue(prefs.getBoolean("animate_wave", false));
        assertEquals(SkinsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Pro reported by billing rebuilds the screen once, ad-free and with the pro pickers.
    @Test(timeout = 120000)
    public void proFromBillingRebuildsScreenOnce() throws Exception {
        // Set before open, which passes pro=false, so pro can only come from billing.
        BillingController.setPurchasedForTest(true);
        ActivityController<SettingsActivity> c = open(false);
        AppDriver.settle();
        SettingsActivity a = c.get();
        assertTrue(a.isPro);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.ad_container)).getChildCount());
        click(row(a, "color_transparency"));
        assertNotNull(dialogFragment(a.getSupportFragmentManager(), "color_color_transparency"));
        click(row(a, "colors").findViewById(R.id.gradient_button));
        click(((ViewGroup) sheet().getChildAt(1)).getChildAt(1));
        // With pro, the animate row turns the setting on at once, with no pro dialog.
        assertTrue(prefs.getBoolean("animate_gradient", false));
    }

}
