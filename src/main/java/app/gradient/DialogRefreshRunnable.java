/*
 * Task that resets one stream row's progress through the dialog's static helper when it runs.
 */
package app.gradient;

public final class DialogRefreshRunnable implements Runnable {
    public final BaseVolumeDialog.StreamRow row;

    @Override
    public final void run() {
        BaseVolumeDialog.resetProgress(row);
    }

    public DialogRefreshRunnable(BaseVolumeDialog.StreamRow row) {
        this.row = row;
    }
}
