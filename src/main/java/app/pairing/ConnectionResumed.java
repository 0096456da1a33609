package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Posted when a pairing connection closes while another current connection is still open. The
 * listener is put back into the connecting state of that connection; the next status refresh
 * shows whether it is attached.
 */
public final class ConnectionResumed extends Lambda implements Function0 {
    public final ClientSession session;

    public ConnectionResumed(ClientSession session) {
        super(0);
        this.session = session;
    }

    @Override
    public final Object invoke() {
        this.session.listener.onConnectionStateChanged(null, null, true);
        return Unit.INSTANCE;
    }
}
