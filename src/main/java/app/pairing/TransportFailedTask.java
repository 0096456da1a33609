/*
 * Reports a transport failure to the session listener. It marks the connection as down with no
 * device or id and shows connection_failed, without touching the discovery object.
 */
package app.pairing;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class TransportFailedTask
extends Lambda implements Function0 {
    public final ClientSession owner;

    public TransportFailedTask(ClientSession rpConnection) {
        super(0);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke() {
        ClientSession rpConnection = this.owner;
        rpConnection.listener.onConnectionStateChanged(null, null, false);
        rpConnection.listener.showError(R.string.connection_failed, new String[0]);
        return Unit.INSTANCE;
    }
}
