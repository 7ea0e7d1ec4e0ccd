/*
 * Shared stateless click listener; the private constructor leaves INSTANCE as its only object, and
 * each click goes to a static InfoMenuView handler.
 */
package app.settings.support;

import android.view.View;

import com.welvelia.volume.app.InfoMenuView;

public final class InfoMenuOpenListener implements View.OnClickListener {
    public static final InfoMenuOpenListener INSTANCE = new InfoMenuOpenListener();

    private InfoMenuOpenListener() {
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        InfoMenuView.onTelegramClick(view);
    }
}
