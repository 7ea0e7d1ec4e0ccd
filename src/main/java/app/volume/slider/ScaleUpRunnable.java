/*
 * When run, brings the status row's vertical scale back to full size over 150 ms using the SHOW
 * interpolator.
 */
package app.volume.slider;

import app.gradient.Interpolators;

public final class ScaleUpRunnable implements Runnable {

    public final IosVolumeRows ios;

    @Override
    public final void run() {
        // No start() call is needed, since the property animator begins on its own on the next
        // frame.
        this.ios.getStatusRow().rowView.animate().scaleY(1.0f).setInterpolator(Interpolators.SHOW).setDuration(150);
    }

    public ScaleUpRunnable(IosVolumeRows iosVolumeRows) {
        this.ios = iosVolumeRows;
    }
}
