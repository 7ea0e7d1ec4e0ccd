package app.settings.support;

import android.view.ViewTreeObserver;

import com.welvelia.volume.app.MainActivity;

/**
 * Keeps the fab on the status text while the main screen scrolls.
 */
public final class MainActivityScrollListener implements ViewTreeObserver.OnScrollChangedListener {

    public final MainActivity activity;

    public MainActivityScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollChanged() {
        // This runs for every scroll step of the view tree, so updateFabPosition is called often.
        this.activity.updateFabPosition();
    }
}
