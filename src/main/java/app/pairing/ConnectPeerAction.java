/*
 * Resolves which peer to connect to and connects through the session. It prefers the session's
 * discovered peer with the same id and otherwise falls back to stored pairing data forced to port
 * 49628. The outcome is then posted to the main thread. It also writes the session's shared
 * retryDeadline, and on failure it clears pendingPeer.
 */
package app.pairing;

import android.os.SystemClock;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Connects to the selected peer, falling back to its stored pairing data.
 */
public final class ConnectPeerAction extends Lambda implements Function0 {
    public final ClientSession owner;
    public final LanPeer peer;

    public ConnectPeerAction(ClientSession session, LanPeer lanPeer) {
        super(0);
        this.owner = session;
        this.peer = lanPeer;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        LanPeer resolved;
        LanPeer discovered = null;
        Iterator<?> iterator = this.owner.peers.iterator();
        while (iterator.hasNext()) {
            LanPeer candidate = (LanPeer) iterator.next();
            if (Intrinsics.areEqual(candidate.id, this.peer.id)) {
                discovered = candidate;
                break;
            }
        }
        resolved = discovered;
        // Cleared before any branch, so a deadline left by an earlier attempt never carries over.
        this.owner.retryDeadline = 0;
        if (resolved == null) {
            // Null when nothing is stored for this id, which leads to the failure task below.
            LanPeer stored = ClientSession.loadPairedPeer(this.owner, this.peer.id, this.peer.name);
            if (stored != null) {
                // The stored entry is copied with the fixed port 49628 before use.
                resolved = LanPeer.withPort(stored, 49628);
            }
        }
        if (resolved == null) {
            this.owner.postToMain(new ConnectionFailedTask(this.owner));
            return Unit.INSTANCE;
        }
        // A peer not found by discovery gets a 5s retry deadline.
        if (discovered == null) {
            // Measured on elapsedRealtime, so the deadline is unaffected by wall-clock changes.
            this.owner.retryDeadline = SystemClock.elapsedRealtime() + 5000;
        }
        try {
            this.owner.connectTo(resolved);
            this.owner.postToMain(new DiscoveryStoppedTask(this.owner));
        } catch (Exception e) {
            this.owner.retryDeadline = 0;
            this.owner.pendingPeer = null;
            this.owner.postToMain(new TransportFailedTask(this.owner));
        }
        return Unit.INSTANCE;
    }
}
