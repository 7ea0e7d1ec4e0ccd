package app.gradient;

import android.view.View;

import com.welvelia.volume.volumedialog.CaptionsToggleImageButton;

public final class CaptionsAccessibilityDelegate implements f.h.l.v.d {
    public final CaptionsToggleImageButton button;

    @Override
    public final boolean a(View host, f.h.l.v.d.a_2 info) {
        return button.onCaptionsClick(host, info);
    }

    public CaptionsAccessibilityDelegate(CaptionsToggleImageButton button) {
        this.button = button;
    }
}
