/*
 * Main-thread failure step for a connection attempt. It first tells the session listener the
 * connection state is cleared, with null details and not connected. It then shows the
 * connection_failed message with no format arguments.
 */
package app.pairing;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Clears the connection status and shows the failure message.
 */
public final class ConnectionFailedAction extends Lambda implements Function0 {
    public final ClientSession owner;

    public ConnectionFailedAction(ClientSession session) {
        super(0);
        this.owner = session;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.owner.listener.onConnectionStateChanged(null, null, false);
        this.owner.listener.showError(R.string.connection_failed, new String[0]);
        return Unit.INSTANCE;
    }
}
