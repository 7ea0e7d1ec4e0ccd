/*
 * Keeps an app list row's checked card and the adapter's selectedPackages in step: each click
 * flips the card and adds or removes the row's package name to match.
 */
package app.settings.support;

import android.view.View;

import com.google.android.material.card.MaterialCardView;
import com.welvelia.volume.app.BlacklistActivity;

public final class BlacklistItemClickListener implements View.OnClickListener {

    public final BlacklistActivity.AppListAdapter adapter;

    public final BlacklistActivity.AppListAdapter.AppViewHolder holder;

    public final BlacklistActivity.AppListItem item;

    public BlacklistItemClickListener(BlacklistActivity.AppListAdapter appListAdapter, BlacklistActivity.AppListAdapter.AppViewHolder appViewHolder, BlacklistActivity.AppListItem appListItem) {
        this.adapter = appListAdapter;
        this.holder = appViewHolder;
        this.item = appListItem;
    }

    @Override
    public final void onClick(View view) {
        // The new state is the card's current state inverted, read before anything changes; a
        // checked card becomes unchecked and its package is removed.
        boolean checked = !((MaterialCardView) this.holder.itemView).isChecked();
        if (checked) {
            this.adapter.selectedPackages.add(this.item.packageName);
        } else {
            this.adapter.selectedPackages.remove(this.item.packageName);
        }
        ((MaterialCardView) this.holder.itemView).setChecked(checked);
    }
}
