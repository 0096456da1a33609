/*
 * Reports a failed connection. It asks the discovery object, when one exists, to refresh its
 * candidates, then tells the listener the connection is down and shows the connection_failed
 * message.
 */
package app.pairing;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnectionFailedTask
extends Lambda implements Function0 {
    public final ClientSession owner;

    public ConnectionFailedTask(ClientSession rpConnection) {
        super(0);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke() {
        ClientSession rpConnection = this.owner;
        NsdPeerDiscovery nsdPeerDiscovery = rpConnection.transport;
        if (nsdPeerDiscovery != null) {
            nsdPeerDiscovery.refreshCandidates();
        }
        // The third argument is false here, while DiscoveryStoppedTask passes true with the same
        // two nulls.
        rpConnection.listener.onConnectionStateChanged(null, null, false);
        rpConnection.listener.showError(R.string.connection_failed, new String[0]);
        return Unit.INSTANCE;
    }
}
