/*
 * Worker-side disconnect step. It clears the session's retry deadline and issues
 * transport.disconnect with no arguments. Only when a callback was given does it poll events and
 * post that callback to the main thread.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Disconnects the transport and then posts the optional callback.
 */
public final class DisconnectTransportAction extends Lambda implements Function0 {
    public final ClientSession owner;
    public final Function0<Unit> callback;

    public DisconnectTransportAction(ClientSession session, Function0<Unit> callback) {
        super(0);
        this.owner = session;
        this.callback = callback;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Cleared first, so a pending reconnect deadline does not outlive the disconnect.
        this.owner.retryDeadline = 0;
        ClientSession.callWithoutArgs(this.owner, "transport.disconnect");
        Function0<Unit> callback = this.callback;
        if (callback != null) {
            ClientSession.pollEvents(this.owner);
            this.owner.postToMain(new InvokeCallbackAction(callback));
        }
        return Unit.INSTANCE;
    }
}
