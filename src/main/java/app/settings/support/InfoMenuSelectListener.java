package app.settings.support;

import android.view.View;

import com.welvelia.volume.app.InfoMenuView;

/**
 * Routes clicks to sendFeedbackEmail on the InfoMenuView captured at construction, passing the clicked
 * view along.
 */
public final class InfoMenuSelectListener implements View.OnClickListener {

    public final InfoMenuView infoMenuView;

    public InfoMenuSelectListener(InfoMenuView infoMenuView) {
        this.infoMenuView = infoMenuView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.infoMenuView.sendFeedbackEmail(view);
    }
}
