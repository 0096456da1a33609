/*
 * Receives each discovered peer list and hands it to the listener immediately on the calling
 * thread. It then queues a PeerListUpdateTask on the session's worker, so the registry calls run
 * off that thread.
 */
package app.pairing;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PeersFoundCallback
extends Lambda implements Function1 {
    public final ClientSession owner;

    public PeersFoundCallback(ClientSession rpConnection) {
        super(1);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke(Object object) {
        List list = (List)object;
        Intrinsics.checkNotNullParameter(list, "peers");
        ClientSession rpConnection = this.owner;
        rpConnection.listener.onPeersChanged(list);
        rpConnection.executeOnWorker(new PeerListUpdateTask(rpConnection, list));
        return Unit.INSTANCE;
    }
}
