/*
 * Immutable value for a peer found on the local network: id, display name, host and port. equals,
 * hashCode and toString all cover the four fields, so two peers that differ only in port are
 * unequal. withPort builds a copy that changes only the port.
 */
package app.pairing;

import kotlin.jvm.internal.Intrinsics;

public final class LanPeer {
    public final int port;
    public final String id;
    public final String name;
    public final String host;

    /**
     * Copies id, name and host unchanged and sets the given port. For example, a peer on port 5000
     * passed with 6000 gives a peer that equals the original except for its port.
     */
    public static LanPeer withPort(LanPeer peer, int port) {
        String id = peer.id;
        Intrinsics.checkNotNullParameter(id, "id");
        String name = peer.name;
        Intrinsics.checkNotNullParameter(name, "name");
        String host = peer.host;
        Intrinsics.checkNotNullParameter(host, "host");
        return new LanPeer(port, id, name, host);
    }

    @Override
    public final int hashCode() {
        // Folds id, name, host and port with the usual multiplier 31, using the same fields as
        // equals so that equal peers hash alike.
        return ((this.id.hashCode() * 31 + this.name.hashCode()) * 31 + this.host.hashCode()) * 31 + this.port;
    }

    /**
     * Only id and name are checked for null here.
     */
    public LanPeer(int port, String id, String name, String host) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LanPeer)) {
            return false;
        }
        LanPeer peer = (LanPeer) other;
        String str = peer.id;
        if (!Intrinsics.areEqual(this.id, str)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, peer.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, peer.host)) {
            return false;
        }
        return this.port == peer.port;
    }

    @Override
    public final String toString() {
        return "LanPeer(id=" + this.id + ", name=" + this.name + ", host=" + this.host + ", port=" + this.port + ")";
    }
}
