/*
 * Handles an NSD registration failure reported by a listener. It acts only if that listener is
 * still the manager's active one, and then it clears the listener and calls onError. Failures from
 * a listener that has since been replaced are ignored.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Drops the active registration listener and reports the failure through the error callback.
 */
public final class RegistrationFailedAction extends Lambda implements Function0 {
    public final NsdPeerDiscovery owner;
    public final ServiceRegistrationListener listener;

    public RegistrationFailedAction(NsdPeerDiscovery manager, ServiceRegistrationListener registrationListener) {
        super(0);
        this.owner = manager;
        this.listener = registrationListener;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        if (this.owner.registrationListener == this.listener) {
            this.owner.registrationListener = null;
            this.owner.onError.invoke();
        }
        return Unit.INSTANCE;
    }
}
