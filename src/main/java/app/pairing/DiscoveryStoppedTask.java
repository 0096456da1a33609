/*
 * Tells the session listener that discovery has stopped. It reports a state change with no device
 * or connection and with the final flag set to true.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DiscoveryStoppedTask
extends Lambda implements Function0 {
    public final ClientSession owner;

    public DiscoveryStoppedTask(ClientSession rpConnection) {
        super(0);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke() {
        ClientSession rpConnection = this.owner;
        rpConnection.listener.onConnectionStateChanged(null, null, true);
        return Unit.INSTANCE;
    }
}
