package app.gradient;

// Runs the start_expanded expansion after the panel's first layout.
public final class ExpandRunnable implements Runnable {
    public final BaseVolumeDialog host;

    public ExpandRunnable(BaseVolumeDialog host) {
        // Keeps a strong reference to the host until it runs or is removed from its queue.
        this.host = host;
    }

    @Override
    public void run() {
        host.refresh();
    }
}
