/*
 * Posted when NSD discovery fails to start. It calls the discovery manager's onError callback, the
 * same handler that stop and registration failures invoke.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Reports a discovery start failure through the error callback.
 */
public final class DiscoveryStartFailedAction extends Lambda implements Function0 {
    public final NsdPeerDiscovery owner;

    public DiscoveryStartFailedAction(NsdPeerDiscovery discoveryManager) {
        super(0);
        this.owner = discoveryManager;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.owner.onError.invoke();
        return Unit.INSTANCE;
    }
}
