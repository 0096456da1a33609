/*
 * Task run after a discovery refresh. Depending on $restart, it either replaces the UDP responder
 * and re-registers the network service, or only registers the service if no registration exists.
 * It acts only while the discovery's server is still the one captured at creation, so a task for a
 * replaced server changes nothing.
 */
package app.pairing;

import android.net.nsd.NsdManager;

import java.net.SocketException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ServiceRegistrationTask extends Lambda implements Function0 {
    public final NsdPeerDiscovery this$0;
    public final UdpPeerSocket $server;
    public final boolean $restart;

    @Override
    public final Object invoke() {
        NsdPeerDiscovery nsdPeerDiscovery = this.this$0;
        // The refresh flag is cleared first, even when the task then does nothing else.
        nsdPeerDiscovery.refreshing = false;
        if (nsdPeerDiscovery.server == this.$server) {
            if (!this.$restart) {
                try {
                    // A replacement socket on the same port is opened before the old one closes.
                    // If opening fails, onError is called and the old server stays in place.
                    nsdPeerDiscovery.server = new UdpPeerSocket(nsdPeerDiscovery.ownId, this.$server.port);
                } catch (SocketException ignored) {
                    nsdPeerDiscovery.onError.invoke();
                    return Unit.INSTANCE;
                }
                // Closing the captured server also shuts down its executor.
                this.$server.close();
                final String name = nsdPeerDiscovery.displayName;
                Intrinsics.checkNotNullParameter(name, "name");
                // No registration is made once discovery is closed. Otherwise any existing
                // registration is dropped first, ignoring runtime errors such as an unknown
                // listener. Then the service is registered again on the same port.
                if (!nsdPeerDiscovery.closed) {
                    NsdManager.RegistrationListener registrationListener = nsdPeerDiscovery.registrationListener;
                    if (registrationListener != null) {
                        try {
                            nsdPeerDiscovery.nsdManager.unregisterService(registrationListener);
                        } catch (RuntimeException unused) {
                        }
                    }
                    nsdPeerDiscovery.registerService(this.$server.port, name);
                }
            } else if (nsdPeerDiscovery.registrationListener == null) {
                final String name2 = nsdPeerDiscovery.displayName;
                nsdPeerDiscovery.registerService(this.$server.port, name2);
            }
        }
        return Unit.INSTANCE;
    }

    public ServiceRegistrationTask(NsdPeerDiscovery nsdPeerDiscovery, UdpPeerSocket udpPeerSocket, boolean restart) {
        super(0);
        this.this$0 = nsdPeerDiscovery;
        this.$server = udpPeerSocket;
        this.$restart = restart;
    }
}
