package app.settings.support;

import android.view.View;

/**
 * Any click dismisses the held dialog; the clicked view is ignored.
 */
public final class DialogDismissClickListener implements View.OnClickListener {

    public final a.c.b.b.p.d dialog;

    public DialogDismissClickListener(a.c.b.b.p.d dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
