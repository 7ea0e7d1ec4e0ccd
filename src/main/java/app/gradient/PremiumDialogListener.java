package app.gradient;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.welvelia.volumo.R;

// Opens the Do Not Disturb access settings; the dialog may be null when it could not be shown.
public final class PremiumDialogListener implements DialogInterface.OnClickListener {
    private final Context context;

    public PremiumDialogListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // NEW_TASK is needed because the context need not be an activity.
            context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Toast.makeText(context, R.string.c2755, Toast.LENGTH_LONG).show();
        }
    }
}
