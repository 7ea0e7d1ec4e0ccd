/*
 * Stateless dialog button listener that cancels whichever dialog was clicked, whatever button
 * fired.
 */
package app.crypto;

import android.content.DialogInterface;

/**
 * A dialog click listener that cancels the dialog
 */
public final class CancelDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Single shared instance; the private constructor stops others being made.
     */
    public static final CancelDialogClickListener instance = new CancelDialogClickListener();

    private CancelDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
