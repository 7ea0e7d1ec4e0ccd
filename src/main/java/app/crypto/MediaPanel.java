package app.crypto;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

import com.welvelia.volumo.R;

/**
 * The media card: its views and what its clicks do
 */
public final class MediaPanel {

    /**
     * The action buttons in order: previous, play, next
     */
    public static final int[] ACTION_BUTTON_IDS = {R.id.y2008, R.id.s2009, R.id.v2010};

    public final Context context;

    @Nullable
    public MediaViewHolder viewHolder;

    /**
     * One instance for the panel's life. reset clears it rather than replacing it.
     */
    public final State state = new State();

    public MediaPanel(Context context, MediaSessionStore sessionStore) {
        this.context = context;
    }

    /**
     * Opens the player, scaling it up from the clicked view.
     */
    public void launchIntent(PendingIntent intent, View v) {
        try {
            // No fill-in intent, callback or handler; only the animation options are passed.
            intent.send(context, 0, null, null, null, null,
                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
        } catch (PendingIntent.CanceledException ignored) {
            // The player withdrew its intent
        }
    }

    public static void performAction(MediaAction action, View v) {
        // An action with nothing to run is ignored. The view is not used.
        if (action.action != null) {
            action.action.run();
        }
    }

    /**
     * Per-bind state of the card, cleared before each bind.
     */
    public static final class State {

        public void reset() {
            // Nothing is kept between binds yet
        }
    }
}
