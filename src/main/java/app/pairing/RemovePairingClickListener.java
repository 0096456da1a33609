/*
 * Positive-button handler of the remove-pairing confirmation. It looks up the peer at the stored
 * position and asks the session to forget it on the session's worker.
 */
package app.pairing;

import android.content.DialogInterface;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RemovePairingClickListener implements DialogInterface.OnClickListener {
    public final HostFragment fragment;
    public final List peers;
    public final int position;

    public RemovePairingClickListener(HostFragment hostFragment, List list, int position) {
        this.fragment = hostFragment;
        this.peers = list;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        HostFragment this$0 = this.fragment;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        List ids = this.peers;
        Intrinsics.checkNotNullParameter(ids, "$ids");
        ClientSession clientSession = this$0.session;
        // Without a session, the click does nothing.
        if (clientSession != null) {
            // The position is resolved at click time against the list captured at the long press.
            String peerId = ((ClientSession.PairedPeer) ids.get(this.position)).id;
            Intrinsics.checkNotNullParameter(peerId, "peerId");
            clientSession.executeOnWorker(new ForgetPeerAction(clientSession, peerId));
        }
    }
}
