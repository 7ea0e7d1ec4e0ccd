/*
 * Task that sets the accessibility service's ignoreEvents flag back to false when it runs. When
 * that happens depends on where the task is posted.
 */
package app.service.bridge;

import com.welvelia.volume.services.MAccessibilityService;

public final class ServiceFlagResetter implements Runnable {
    public final MAccessibilityService service;

    @Override
    public final void run() {
        service.ignoreEvents = false;
    }

    public ServiceFlagResetter(MAccessibilityService service) {
        this.service = service;
    }
}
