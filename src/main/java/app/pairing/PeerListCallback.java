/*
 * Holds a finished list of paired peers and hands it to a one-argument callback when invoked.
 * LoadPeersTask posts it through postToMain instead of calling the callback directly.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PeerListCallback extends Lambda implements Function0 {
    public final Function1<List<ClientSession.PairedPeer>, Unit> callback;
    public final List<ClientSession.PairedPeer> peers;

    @Override
    public final Object invoke() {
        // The list is passed as given, with no copy made here.
        callback.invoke(peers);
        return Unit.INSTANCE;
    }

    public PeerListCallback(Function1 callback, ArrayList peers) {
        super(0);
        this.callback = callback;
        this.peers = peers;
    }
}
