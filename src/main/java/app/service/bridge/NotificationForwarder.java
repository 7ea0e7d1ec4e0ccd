/*
 * Adapter that passes each notification-listener event callback straight back to the same
 * service's handleServiceEvent, so the service can register itself as a handler.
 */
package app.service.bridge;

import com.welvelia.volume.services.NLService;

public final class NotificationForwarder implements NLService.ServiceEventHandler {
    public final NLService service;

    public NotificationForwarder(NLService service) {
        this.service = service;
    }

    @Override
    public final void onServiceEvent(NLService.NotificationListenerCallback callback) {
        service.handleServiceEvent(callback);
    }
}
