package app.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * Base of the app's accessibility service: hands the connection and each event to the subclass.
 */
public abstract class AnalyticsService extends AccessibilityService {

    @Override
    protected void onServiceConnected() {
        onServiceReady();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // handleEvent recycles the event itself, so it is not touched afterwards.
        if (event != null)
            handleEvent(event);
    }

    /**
     * Required by AccessibilityService. There is no ongoing feedback here to stop.
     */
    @Override
    public void onInterrupt() {
    }

    /**
     * Called from onServiceConnected each time the system connects the service.
     */
    protected abstract void onServiceReady();

    protected abstract void handleEvent(AccessibilityEvent event);
}
