/*
 * Asks the host's current session, if there is one, to disconnect its transport on the session's
 * worker with no completion callback; with no session it does nothing.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Disconnects the session's transport.
 */
public final class DisconnectAllAction extends Lambda implements Function0 {
    public final HostFragment activity;

    public DisconnectAllAction(HostFragment activity) {
        super(0);
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        ClientSession session = this.activity.session;
        if (session != null) {
            session.executeOnWorker(new DisconnectTransportAction(session, null));
        }
        return Unit.INSTANCE;
    }
}
