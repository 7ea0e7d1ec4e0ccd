package app.settings.support;

import android.view.View;

import com.welvelia.volume.app.MainActivity;

/**
 * Moves the fab along with the status text whenever that text is laid out again.
 */
public final class MainActivityLayoutListener implements View.OnLayoutChangeListener {

    public final MainActivity activity;

    public MainActivityLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Any new layout of the text can move it, so the fab is placed again whatever the old and
        // new bounds were.
        this.activity.updateFabPosition();
    }
}
