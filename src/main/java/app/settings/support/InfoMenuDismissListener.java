package app.settings.support;

import android.view.View;

import com.welvelia.volume.app.InfoMenuView;

/**
 * Routes clicks to InfoMenuView.openStoreListing with the clicked view, keeping the view captured at
 * construction.
 */
public final class InfoMenuDismissListener implements View.OnClickListener {

    public final InfoMenuView infoMenuView;

    public InfoMenuDismissListener(InfoMenuView infoMenuView) {
        this.infoMenuView = infoMenuView;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.infoMenuView.openStoreListing(view);
    }
}
