/*
 * Click listener that hands its stored media action and the clicked view to
 * MediaPanel.performAction.
 */
package app.crypto;

import android.view.View;

public final class MediaActionClickListener implements View.OnClickListener {

    public final MediaAction action;

    public MediaActionClickListener(MediaAction action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        MediaPanel.performAction(action, v);
    }
}
