/*
 * Settings screen built from volume_preferences. Stream "100" in expanded_streams and the
 * show_media switch are allowed only while NLService has notification access. onResume removes
 * either of them when access is missing, a preference change listener shows a dialog when "100" is
 * picked without access, and NotificationAccessPreferenceListener refuses to turn show_media on.
 * The change listener is registered in onResume and removed in onPause, so it runs only while the
 * screen is in the foreground.
 */
package app.settings.support;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;
import com.welvelia.volume.services.NLService;
import com.welvelia.volumo.R;

import java.util.HashSet;
import java.util.Set;

public class VolumeSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onCreatePreferences from BaseActivity.isPro; when false, the transparency colour
     * picker does not open.
     */
    public boolean showTransparency;

    /**
     * On API 27 (O_MR1) and later the NotificationManager is asked directly; before that, the
     * secure setting must contain this service's flattened component name, and a missing setting
     * counts as not granted.
     */
    public static boolean isNotificationAccessGranted(Context context) {
        ComponentName componentName = new ComponentName(context.getPackageName(), NLService.class.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationListenerAccessGranted(componentName);
        }
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return enabledListeners != null && enabledListeners.contains(componentName.flattenToString());
    }

    /**
     * Shown by onSharedPreferenceChanged when "100" is added without access; it cannot be
     * cancelled, and OK opens the access settings.
     */
    public static void showNotificationAccessDialog(Context context) {
        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(new ContextThemeWrapper(context, R.style.a2973));
        dialogBuilder.setTitle(R.string.b2907);
        dialogBuilder.setMessage(R.string.o2743);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                VolumeSettingsFragment.openNotificationAccessSettings(context);
            }
        });
        Drawable drawable = context.getResources().getDrawable(R.drawable.c1878);
        drawable.setTint(context.getResources().getColor(R.color.h255));
        dialogBuilder.setIcon(drawable);
        dialogBuilder.setCancelable(false);
        dialogBuilder.show();
    }

    /**
     * Opens the notification listener settings with this service's name, "<package>/<NLService
     * class name>", given both as a direct extra and inside the show_fragment_args bundle.
     */
    public static void openNotificationAccessSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            Bundle bundle = new Bundle();
            String serviceName = context.getPackageName() + "/" + NLService.class.getName();
            bundle.putString(":settings:fragment_args_key", serviceName);
            intent.putExtra(":settings:fragment_args_key", serviceName);
            intent.putExtra(":settings:show_fragment_args", bundle);
            context.startActivity(intent);
            // This toast appears only if startActivity did not throw.
            Toast.makeText(context, R.string.c2755, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Notification service activity not found.\nPlease grant permission manually", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the listener registration made in onResume.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Registered on every resume to match the unregister in onPause, so the fragment is never
        // registered twice.
        preferences.registerOnSharedPreferenceChangeListener(this);
        Set<String> streams = preferences.getStringSet("expanded_streams", null);
        if (streams == null) {
            // An unsaved set returns here, so the show_media check below is also skipped.
            return;
        }
        // Access may have been revoked while the screen was away, so "100" is removed when access
        // is missing.
        if (streams.contains("100") && !isNotificationAccessGranted(requireContext())) {
            // The stored set must not be changed in place, so a copy is edited and saved.
            streams = new HashSet<>(streams);
            streams.remove("100");
            preferences.edit().putStringSet("expanded_streams", streams).apply();
            MultiSelectListPreference streamsPreference = findPreference("expanded_streams");
            if (streamsPreference != null) {
                // Updates the shown preference too, so the list matches what was just saved.
                streamsPreference.setValues(streams);
            }
        }
        // The switch is turned off in preferences when access was revoked outside the app.
        if (preferences.getBoolean("show_media", false) && !isNotificationAccessGranted(requireContext())) {
            preferences.edit().putBoolean("show_media", false).apply();
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.volume_preferences, rootKey);
        // The change listener can refuse to turn show_media on; the click listener opens
        // notification management through the activity.
        findPreference("show_media").setOnPreferenceChangeListener(new NotificationAccessPreferenceListener(this));
        findPreference("manage_notifications").setOnPreferenceClickListener(new ManageNotificationsClickListener(this));
        // The transparency picker is a pro feature.
        showTransparency = ((BaseActivity) requireActivity()).isPro;
        if (!showTransparency) {
            // The listener replaces the picker, so the click is ignored.
            ((ColorPreferenceCompat) findPreference("color_transparency")).setOnShowDialogListener((title, color) -> {});
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Nothing happens while a dialog tagged "X" is still shown.
        if (getParentFragmentManager().findFragmentByTag("X") != null) {
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Set<String> streams;
        // Only changes to expanded_streams are checked; other keys are ignored.
        if (key.equals("expanded_streams") && (streams = sharedPreferences.getStringSet("expanded_streams", null)) != null) {
            // The saved value is left unchanged here, and onResume removes "100" later if access
            // is still missing.
            if (streams.contains("100") && !isNotificationAccessGranted(requireContext())) {
                showNotificationAccessDialog(requireContext());
            }
        }
    }
}
