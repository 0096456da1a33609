/*
 * Posted when NSD reports the service registered. It invokes onStarted only if the reporting
 * listener is still the manager's active registrationListener, so a callback from a replaced
 * listener has no effect.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Signals a successful registration when it belongs to the active listener.
 */
public final class ServiceRegisteredAction extends Lambda implements Function0 {
    public final NsdPeerDiscovery owner;
    public final ServiceRegistrationListener listener;

    public ServiceRegisteredAction(NsdPeerDiscovery manager, ServiceRegistrationListener registrationListener) {
        super(0);
        this.owner = manager;
        this.listener = registrationListener;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        if (this.owner.registrationListener == this.listener) {
            this.owner.onStarted.invoke();
        }
        return Unit.INSTANCE;
    }
}
