/*
 * Button listener that cancels the dialog captured at construction, ignoring the dialog and button
 * index passed to onClick.
 */
package app.gradient;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
    public final DialogInterface dialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialog.cancel();
    }

    public DialogCancelListener(DialogInterface dialogInterface) {
        dialog = dialogInterface;
    }
}
