package app.gradient;

/**
 * Defers a refresh of one stream row until this runnable runs.
 */
public final class DialogRefreshRunnable implements Runnable {
    public final BaseVolumeDialog.StreamRow runnable;

    @Override
    public final void run() {
        BaseVolumeDialog.resetProgress(runnable);
    }

    public DialogRefreshRunnable(BaseVolumeDialog.StreamRow streamRow) {
        runnable = streamRow;
    }
}
