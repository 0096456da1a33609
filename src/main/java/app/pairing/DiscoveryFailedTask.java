/*
 * Shows the discovery_failed message through the session's listener, without changing any
 * connection state.
 */
package app.pairing;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DiscoveryFailedTask
extends Lambda implements Function0 {
    public final ClientSession owner;

    public DiscoveryFailedTask(ClientSession rpConnection) {
        super(0);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke() {
        ClientSession rpConnection = this.owner;
        rpConnection.listener.showError(R.string.discovery_failed, new String[0]);
        return Unit.INSTANCE;
    }
}
