/*
 * Click listener that forwards a view click to a PermissionsLayout, with kind choosing the
 * handler: 0 calls the primary button handler with false, and 1 calls the secondary one.
 */
package unnamed;

import android.view.View;

import com.welvelia.volume.app.PermissionsLayout;

public final class PermissionsClickListener implements View.OnClickListener {
    // Selects which action onClick() performs
    public final int kind;

    /**
     * Cast to PermissionsLayout only at click time, so a wrong type fails then rather than at
     * construction.
     */
    public final Object target;

    public PermissionsClickListener(int kind,  Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.kind) {
            case 0: {
                ((PermissionsLayout) this.target).onPrimaryButtonClick(false);
                return;
            }
            case 1: {
                ((PermissionsLayout) this.target).onSecondaryButtonClick();
                return;
            }
            default: {
                throw null;
            }
        }
    }
}
