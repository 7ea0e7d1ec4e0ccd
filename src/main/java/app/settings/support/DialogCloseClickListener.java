/*
 * Closes the given BottomSheetDialog when the clicked view is tapped, by calling dismiss() on it.
 */
package app.settings.support;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DialogCloseClickListener implements View.OnClickListener {

    public final BottomSheetDialog dialog;

    public DialogCloseClickListener(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
