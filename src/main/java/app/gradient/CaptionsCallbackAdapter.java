/*
 * Forwards each captions toggle from the button to the owning dialog, which adjusts the stream
 * volume in response.
 */
package app.gradient;

import com.welvelia.volume.volumedialog.CaptionsToggleImageButton;

public final class CaptionsCallbackAdapter implements CaptionsToggleImageButton.ToggleListener {
    public final BaseVolumeDialog owner;

    @Override
    public final void onToggle() {
        owner.adjustStreamVolume();
    }

    public CaptionsCallbackAdapter(BaseVolumeDialog owner) {
        this.owner = owner;
    }
}
