/*
 * Task that makes the captured marquee text view recompute its ellipsize mode when it runs.
 */
package app.gradient;

import com.welvelia.volume.volumedialog.AutoMarqueeTextView;

public final class MarqueeStarter implements Runnable {
    public final AutoMarqueeTextView view;

    @Override
    public final void run() {
        view.updateEllipsize();
    }

    public MarqueeStarter(AutoMarqueeTextView view) {
        this.view = view;
    }
}
