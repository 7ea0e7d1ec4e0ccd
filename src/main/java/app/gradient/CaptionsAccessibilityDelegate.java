/*
 * Accessibility action command that passes the host view and the command arguments to the captions
 * button's click handler. It returns that handler's result as whether the action was handled.
 */
package app.gradient;

import android.view.View;

import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.welvelia.volume.volumedialog.CaptionsToggleImageButton;

public final class CaptionsAccessibilityDelegate implements AccessibilityViewCommand {
    public final CaptionsToggleImageButton button;

    @Override
    public final boolean perform(View host, AccessibilityViewCommand.CommandArguments info) {
        return button.onCaptionsClick(host, info);
    }

    public CaptionsAccessibilityDelegate(CaptionsToggleImageButton button) {
        this.button = button;
    }
}
