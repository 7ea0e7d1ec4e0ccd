/*
 * Runnable that performs one of two deferred actions on a MainActivity, chosen by the kind given
 * at construction. Kind 0 opens a web page through an ACTION_VIEW intent, and kind 1 shows the
 * notification access dialog. The target must be a MainActivity for either kind, or the cast fails
 * when run() is called.
 */
package unnamed;

import app.settings.support.VolumeSettingsFragment;

import android.content.Intent;
import android.net.Uri;

import com.welvelia.volume.app.MainActivity;

public final class ActivityTask implements Runnable {
    // Selects which action run() performs
    public final int kind;

    public final Object target;

    public ActivityTask(int kind,  Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/?app=Ultra%20Volume")));
                }
                catch (final Throwable t) {
                    // Failures to open the page are ignored
                    return;
                }
                return;
            }
            case 1: {
                VolumeSettingsFragment.showNotificationAccessDialog((MainActivity) this.target);
                return;
            }
            default:
                // Any other kind throws a NullPointerException, because throwing null does that.
                throw null;
        }
    }
}
