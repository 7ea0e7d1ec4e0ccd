package app.settings.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;

import com.welvelia.volumo.R;

public class NotificationAccessPreferenceListener implements Preference.d {

    public final VolumeSettingsFragment fragment;

    public NotificationAccessPreferenceListener(VolumeSettingsFragment volumeSettingsFragment) {
        this.fragment = volumeSettingsFragment;
    }

    @Override // androidx.preference.Preference.d
    public boolean a(Preference preference, Object obj) {
        if (!((Boolean) obj).booleanValue()) {
            return true;
        }
        VolumeSettingsFragment volumeSettingsFragment = this.fragment;
        if (VolumeSettingsFragment.isNotificationAccessGranted(volumeSettingsFragment.n())) {
            return true;
        }
        Context context = this.fragment.n();
        a.c.b.b.w.b dialogBuilder = new a.c.b.b.w.b(new ContextThemeWrapper(context, (int) R.style.a2973));
        dialogBuilder.n(R.string.a2924);
        dialogBuilder.l(R.string.w2745);
        dialogBuilder.m(17039370, new NotificationAccessDialogListener(context));
        Drawable drawable = context.getDrawable(R.drawable.v1825);
        drawable.setTint(context.getResources().getColor(R.color.h255));
        AlertController.b alertParams = dialogBuilder.a_5;
        alertParams.d = drawable;
        alertParams.o = false;
        // Returning false keeps the old value, so the switch stays off while the dialog's positive
        // button leads to the access settings.
        dialogBuilder.k();
        return false;
    }
}
