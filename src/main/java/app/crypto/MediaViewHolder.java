/*
 * Looks up the panel's artwork, title and three transport buttons once from an inflated root view.
 * It then registers the buttons as light sources of the root's illumination background, so the
 * background can light them.
 */
package app.crypto;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.welvelia.volume.media.IlluminationDrawable;
import com.welvelia.volumo.R;

/**
 * Convenience class for caching the view's important children views
 */
public final class MediaViewHolder {

    @NonNull
    public final View rootView;

    @NonNull
    public final ImageView artwork;
    @NonNull
    public final TextView title;

    @NonNull
    public final ImageButton previousButton;
    @NonNull
    public final ImageButton playButton;
    @NonNull
    public final ImageButton nextButton;

    public MediaViewHolder(@NonNull View rootView) {
        this.rootView = rootView;

        // Initialize top view's components
        artwork = rootView.findViewById(R.id.a496);
        title = rootView.findViewById(R.id.i2172);

        // Initialize buttons
        previousButton = rootView.findViewById(R.id.y2008);
        playButton = rootView.findViewById(R.id.s2009);
        nextButton = rootView.findViewById(R.id.v2010);

        // Bind drawable light sources if possible
        Drawable background = this.rootView.getBackground();
        // A non-null background is cast to IlluminationDrawable without a check, so the layout's
        // background must be that type or be absent.
        if (background != null) {
            IlluminationDrawable illumination = (IlluminationDrawable) background;
            illumination.registerLightSource(previousButton);
            illumination.registerLightSource(playButton);
            illumination.registerLightSource(nextButton);
        }
    }
}
