/*
 * Click listener bound to one row and its stream; each click is handed, with the clicked view, to
 * the panel's onRowClick.
 */
package app.gradient;

import android.view.View;

// A row's stream icon: mutes or unmutes that stream.
public class StreamClickListener implements View.OnClickListener {
    public final BaseVolumeDialog panel;
    public final BaseVolumeDialog.StreamRow row;
    public final int stream;

    public StreamClickListener(BaseVolumeDialog panel, BaseVolumeDialog.StreamRow row, int stream) {
        this.panel = panel;
        this.row = row;
        this.stream = stream;
    }

    @Override
    public void onClick(View v) {
        panel.onRowClick(row, stream, v);
    }
}
