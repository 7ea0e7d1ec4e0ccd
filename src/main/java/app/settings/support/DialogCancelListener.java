/*
 * Shared stateless dialog button listener that cancels the dialog, which also runs any
 * OnCancelListener it has.
 */
package app.settings.support;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {

    public static final DialogCancelListener INSTANCE = new DialogCancelListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
