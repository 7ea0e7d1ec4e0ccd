package app.settings.support;

import android.view.View;

/**
 * Dismisses the held dialog on click, whichever view fired it.
 */
public final class DialogCloseClickListener implements View.OnClickListener {

    public final a.c.b.b.p.d dialog;

    public DialogCloseClickListener(a.c.b.b.p.d dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
