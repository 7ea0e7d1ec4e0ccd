package app.crypto;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.gradient.BaseVolumeDialog;
import com.welvelia.volume.media.IlluminationDrawable;
import com.welvelia.volumo.R;

import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Creates the media control panel and attaches it to the volume dialog
 */
public final class MediaPanelController {

    public final Context context;
    public final MediaSessionStore sessionStore;

    @Nullable
    public MediaPanel mediaPanel;

    @Nullable
    public BaseVolumeDialog host;

    /**
     * Installing the callback here replaces whatever callback the handler held before, so a
     * handler drives only one panel controller at a time.
     */
    public MediaPanelController(Context context, @NotNull MediaSessionStore sessionStore,
                                MediaNotificationHandler notificationHandler) {
        this.context = context;
        this.sessionStore = sessionStore;

        // Initialize callback
        notificationHandler.callback = new MediaNotificationHandler.Callback() {

            // The first data event creates the panel and its view, and later events only extend
            // the host's timeout. A null data still creates and attaches the panel before the
            // return below.
            @Override
            public void onDataChanged(@Nullable MediaNotificationData data) {
                // Ensure we have a media panel
                if (mediaPanel == null) {
                    // Create the panel
                    mediaPanel = new MediaPanel(context, sessionStore);

                    // Inflate the view using the host dialog's container as a parent
                    LayoutInflater inflater = LayoutInflater.from(context);
                    ViewGroup parent = host != null ? host.getContainer() : null;
                    // The parent only supplies layout params and attachToRoot is false; attachView
                    // adds the view to the host. With no host the view inflates without a parent.
                    View view = inflater.inflate(R.layout.n2574, parent, false);

                    // Wrap the view in a view holder
                    mediaPanel.viewHolder = new MediaViewHolder(view);

                    // Set it as the panel view
                    attachView();
                } else if (host != null) {
                    // Be alive for a little longer
                    host.resetTimeout();
                }

                MediaPanel panel = mediaPanel;

                // Validate the panel and data
                if (panel.viewHolder == null || data == null) {
                    // Nothing is rebound here, so the panel keeps showing the previous content.
                    return;
                }

                // The state is cleared before any field is bound, so nothing from the last
                // notification carries over.
                panel.state.reset();

                // Tint the panel background
                panel.viewHolder.rootView.setBackgroundTintList(ColorStateList.valueOf(data.backgroundColor));
                ColorStateList foregroundTint = ColorStateList.valueOf(data.foregroundColor);

                // Open the notification's intent when the panel is clicked
                PendingIntent clickIntent = data.clickIntent;
                // A null intent leaves any click listener set by an earlier event in place.
                if (clickIntent != null) {
                    panel.viewHolder.rootView.setOnClickListener(new PendingIntentClickListener(panel, clickIntent));
                }

                // Artwork, with a fallback drawable
                ImageView artworkView = panel.viewHolder.artwork;
                Drawable artwork = data.artwork;
                if (artwork != null) {
                    artworkView.setImageDrawable(artwork);
                } else {
                    artworkView.setImageDrawable(panel.context.getDrawable(R.drawable.q1855));
                }
                artworkView.setImageTintList(foregroundTint);

                // Title
                panel.viewHolder.title.setText(data.title);
                panel.viewHolder.title.setTextColor(foregroundTint);

                // Bind the actions to the buttons in order
                List<MediaAction> actions = data.actions;
                int actionCount = actions.size();
                // Actions are paired with the fixed buttons by index, so extra actions are
                // ignored. With two actions, previous and play get bound and next is hidden.
                for (int i = 0; i < MediaPanel.ACTION_BUTTON_IDS.length; i++) {
                    int id = MediaPanel.ACTION_BUTTON_IDS[i];
                    MediaViewHolder viewHolder = panel.viewHolder;
                    if (viewHolder == null) {
                        throw new NullPointerException();
                    }

                    ImageButton button;
                    // Only these three ids are expected; any other entry in ACTION_BUTTON_IDS
                    // throws.
                    if (id == R.id.y2008) {
                        button = viewHolder.previousButton;
                    } else if (id == R.id.s2009) {
                        button = viewHolder.playButton;
                    } else if (id == R.id.v2010) {
                        button = viewHolder.nextButton;
                    } else {
                        throw new IllegalArgumentException();
                    }

                    if (i < actionCount) {
                        MediaAction action = actions.get(i);
                        button.setImageDrawable(action.drawable);
                        button.setContentDescription(action.contentDescription);
                        button.setOnClickListener(new MediaActionClickListener(action));
                        button.setImageTintList(foregroundTint);
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onHidden() {
                if (host != null) {
                    // Remove the panel
                    host.removeOverlay();
                }
                // Dropping the panel makes the next data event build a fresh panel and view.
                mediaPanel = null;
            }
        };
    }

    /**
     * Makes the panel view the host's overlay. Without a host this does nothing.
     */
    public final void attachView() {
        // Ensure we have a host
        if (host == null) {
            return;
        }

        // Ensure the view is non-null
        View view = mediaPanel != null && mediaPanel.viewHolder != null ? mediaPanel.viewHolder.rootView : null;

        // This is set even when null, so the host never keeps an old overlay. The view is detached
        // from an old parent first because Android refuses to add a view that already has one.
        host.overlayView = view;

        // If the view exists
        if (view != null) {
            // If the view already has a parent
            if (view.getParent() != null) {
                // Remove the view from the parent
                ((ViewGroup) view.getParent()).removeView(view);
            }

            // Derive the view's elevation
            view.setElevation(host.panelContainer instanceof CardView
                    ? ((CardView) host.panelContainer).getCardElevation() : host.panelContainer.getElevation()
            );

            // Derive suitable corner radius for the illumination
            IlluminationDrawable illuminationDrawable = (IlluminationDrawable) view.getBackground();
            // The background must be an IlluminationDrawable, or the cast above throws. Its
            // corners follow the host's default offset.
            illuminationDrawable.setCornerRadius(host.getDefaultOffset());

            host.addOverlayView(view);
            // The params are read after the view is added, so they are the ones the container
            // holds.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            // Vertical margins are cleared, then the host sets gravity and caption alignment.
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            // Gravity format matches LinearLayout
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).gravity = host.gravity;
            }
            // Align
            host.alignCaptionsMargin(lp);
        }
    }
}
