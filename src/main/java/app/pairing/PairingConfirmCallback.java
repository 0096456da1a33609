/*
 * One-argument callback that receives the user's yes/no answer to a pairing prompt and sends it
 * for the stored peer id through the fragment's current session.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PairingConfirmCallback extends Lambda implements Function1 {
    public final HostFragment activity;
    public final String peerId;

    @Override
    public final Object invoke(Object obj) {
        boolean accepted = (Boolean) obj;
        ClientSession clientSession = this.activity.session;
        // If the fragment has no session, the answer is dropped without any message.
        if (clientSession != null) {
            String id = this.peerId;
            Intrinsics.checkNotNullParameter(id, "id");
            // The confirmation is sent on the session's worker, not on the calling thread.
            clientSession.executeOnWorker(new ConfirmTransportTask(clientSession, id, accepted));
        }
        return Unit.INSTANCE;
    }

    public PairingConfirmCallback(HostFragment hostFragment, String peerId) {
        super(1);
        this.activity = hostFragment;
        this.peerId = peerId;
    }
}
