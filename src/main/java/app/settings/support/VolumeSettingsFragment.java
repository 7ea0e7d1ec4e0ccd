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

import androidx.appcompat.app.AlertController;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import com.jaredrummler.android.colorpicker.ColorPreference;
import com.welvelia.volume.services.NLService;
import com.welvelia.volumo.R;

import java.util.Set;

/**
 * Settings screen that keeps stored choices consistent with notification-listener access and opens
 * color preferences in a picker dialog.
 */
public class VolumeSettingsFragment extends f.p.f_2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    public boolean showTransparency;

    /**
     * True when NLService is an enabled listener. API 27+ asks NotificationManager; older releases
     * search the secure setting, and a null setting gives false.
     */
    public static boolean isNotificationAccessGranted(Context context) {
        ComponentName componentName = new ComponentName(context.getPackageName(), NLService.class.getName());
        if (Build.VERSION.SDK_INT >= 27) {
            return ((NotificationManager) context.getSystemService("notification")).isNotificationListenerAccessGranted(componentName);
        }
        String string = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return string != null && string.contains(componentName.flattenToString());
    }

    /**
     * Shows a non-themed-default dialog whose positive button opens the system listener settings
     * via openNotificationAccessSettings.
     */
    public static void showNotificationAccessDialog(Context context) {
        a.c.b.b.w.b dialogBuilder = new a.c.b.b.w.b(new ContextThemeWrapper(context, (int) R.style.a2973));
        dialogBuilder.n(R.string.b2907);
        dialogBuilder.l(R.string.o2743);
        dialogBuilder.m(17039370, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int i) {
                VolumeSettingsFragment.openNotificationAccessSettings(context);
            }
        });
        Drawable drawable = context.getResources().getDrawable(R.drawable.c1878);
        drawable.setTint(context.getResources().getColor(R.color.h255));
        AlertController.b alertParams = dialogBuilder.a_5;
        alertParams.d = drawable;
        alertParams.o = false;
        dialogBuilder.k();
    }

    public static void openNotificationAccessSettings(Context context) {
        try {
            // The package/service name is supplied both as a direct extra and inside the
            // show_fragment_args bundle, covering both places the settings screen may read it.
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            Bundle bundle = new Bundle();
            String str = context.getPackageName() + "/" + NLService.class.getName();
            bundle.putString(":settings:fragment_args_key", str);
            intent.putExtra(":settings:fragment_args_key", str);
            intent.putExtra(":settings:show_fragment_args", bundle);
            context.startActivity(intent);
            Toast.makeText(context, (int) R.string.c2755, 1).show();
        } catch (Exception e) {
            Toast.makeText(context, "Notification service activity not found.\nPlease grant permission manually", 1).show();
        }
    }

    @Override
    public void X() {
        this.G = true;
        // Undoes the listener registration made in b0.
        PreferenceManager.getDefaultSharedPreferences(n()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void b0() {
        this.G = true;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(n());
        // Registered before the checks below, so their edits also reach onSharedPreferenceChanged.
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        Set<String> stringSet = defaultSharedPreferences.getStringSet("expanded_streams", null);
        if (stringSet == null) {
            return;
        }
        // Stream "100" needs notification access. If access is missing, it is dropped from storage
        // and from the list preference so the UI matches.
        if (stringSet.contains("100") && !isNotificationAccessGranted(n())) {
            stringSet.remove("100");
            defaultSharedPreferences.edit().putStringSet("expanded_streams", stringSet).apply();
            MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) e("expanded_streams");
            if (multiSelectListPreference != null) {
                multiSelectListPreference.R(stringSet);
            }
        }
        // show_media likewise needs access and is switched off when access is missing.
        if (defaultSharedPreferences.getBoolean("show_media", false) && !isNotificationAccessGranted(n())) {
            defaultSharedPreferences.edit().putBoolean("show_media", false).apply();
        }
    }

    @Override
    public void d(Preference preference) {
        // Nothing happens while u.H("X") is non-null; "X" is the same tag the picker is shown
        // under below.
        if (u.H("X") != null) {
            return;
        }
        if (preference instanceof ColorPreference) {
            // The color_transparency picker opens only when showTransparency is set; otherwise the
            // click is ignored.
            if (preference.p_2.equals("color_transparency") && !this.showTransparency) {
                return;
            }
            ColorPreference colorPreference = (ColorPreference) preference;
            // Copies the preference's picker settings into the builder, then into the argument
            // bundle the dialog reads.
            a.d.a.a.d.h colorBuilder = a.d.a.a.d.M0();
            colorBuilder.a_5 = colorPreference.p_2;
            colorBuilder.f = colorPreference.Z;
            colorBuilder.b = colorPreference.g0;
            colorBuilder.m = colorPreference.a0;
            colorBuilder.g = colorPreference.f0;
            colorBuilder.j_2 = colorPreference.b0;
            colorBuilder.k = colorPreference.c0;
            colorBuilder.i = colorPreference.d0;
            colorBuilder.l = colorPreference.e0;
            colorBuilder.h = colorPreference.Y;
            a.d.a.a.d dialog = new a.d.a.a.d();
            Bundle bundle = new Bundle();
            bundle.putString("key", colorBuilder.a_5);
            bundle.putInt("dialogType", colorBuilder.f);
            bundle.putInt("color", colorBuilder.h);
            bundle.putIntArray("presets", colorBuilder.g);
            bundle.putBoolean("alpha", colorBuilder.i);
            bundle.putBoolean("allowCustom", colorBuilder.k);
            bundle.putBoolean("allowPresets", colorBuilder.j_2);
            bundle.putInt("dialogTitle", colorBuilder.b);
            bundle.putBoolean("showColorShades", colorBuilder.l);
            bundle.putInt("colorShape", colorBuilder.m);
            // c, d_3 and e are not taken from the preference; they keep whatever M0 put in the
            // builder.
            bundle.putInt("presetsButtonText", colorBuilder.c);
            bundle.putInt("customButtonText", colorBuilder.d_3);
            bundle.putInt("selectedButtonText", colorBuilder.e);
            dialog.r0(bundle);
            dialog.w0(this, 0);
            dialog.C0(this.u, "X");
            return;
        }
        // Only preferences that are not a ColorPreference reach super.d.
        super.d(preference);
    }

    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        Set<String> stringSet;
        // Reacts only to expanded_streams. It prompts when "100" is selected without access and
        // leaves the stored set unchanged.
        if (str.equals("expanded_streams") && (stringSet = sharedPreferences.getStringSet("expanded_streams", null)) != null) {
            if (stringSet.contains("100") && !isNotificationAccessGranted(n())) {
                showNotificationAccessDialog(n());
            }
        }
    }
}
