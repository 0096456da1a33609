/*
 * Posted when NSD discovery fails to stop. It invokes the discovery manager's shared onError
 * callback with no check on the error code or the listener.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Reports a discovery stop failure through the error callback.
 */
public final class DiscoveryStopFailedAction extends Lambda implements Function0 {
    public final NsdPeerDiscovery owner;

    public DiscoveryStopFailedAction(NsdPeerDiscovery discoveryManager) {
        super(0);
        this.owner = discoveryManager;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.owner.onError.invoke();
        return Unit.INSTANCE;
    }
}
