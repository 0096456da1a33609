/*
 * Main-thread task that sets up network peer discovery once the transport port is known. It
 * creates the discovery object with callbacks bound to the session, stores it as the session's
 * transport, takes a multicast lock, and then advertises, browses, or both, depending on role and
 * isSource. Any setup exception invokes the error callback and closes the discovery object.
 */
package app.pairing;

import android.net.wifi.WifiManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StartDiscoveryTask
extends Lambda implements Function0 {
    public final ClientSession owner;
    public final int port;

    public StartDiscoveryTask(ClientSession rpConnection, int n) {
        super(0);
        this.owner = rpConnection;
        this.port = n;
    }

    @Override
    public final Object invoke() {
        ClientSession rpConnection = this.owner;
        int n = this.port;
        // The port value is kept in the session's retryCount field.
        rpConnection.retryCount = n;
        NsdPeerDiscovery nsdPeerDiscovery = new NsdPeerDiscovery(rpConnection.context, rpConnection.deviceId, new PeersFoundCallback(rpConnection), new DiscoveryStartedTask(rpConnection), new DiscoveryFailedTask(rpConnection), rpConnection.fileExchange);
        // It is assigned before the try block, so the session holds it even when setup fails and
        // it is closed.
        rpConnection.transport = nsdPeerDiscovery;
        String string = rpConnection.deviceName;
        String string2 = rpConnection.role;
        Intrinsics.checkNotNullParameter(string2, "role");
        Intrinsics.checkNotNullParameter(string, "name");
        try {
            WifiManager.MulticastLock multicastLock = nsdPeerDiscovery.wifiManager.createMulticastLock("SelviViaDiscovery");
            // The lock is not reference-counted, so a single release frees it however many times
            // acquire ran.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
            nsdPeerDiscovery.multicastLock = multicastLock;
            boolean bl = Intrinsics.areEqual(string2, "dst");
            boolean bl2 = nsdPeerDiscovery.isSource;
            // Receivers (and file exchange sources) advertise themselves
            if (bl || bl2) {
                nsdPeerDiscovery.server = new UdpPeerSocket(nsdPeerDiscovery.ownId, n);
                nsdPeerDiscovery.registerService(n, string);
            }
            // Browsing runs for every role except dst, and also for dst when isSource is set. So
            // dst without isSource only advertises, other roles without it only browse, and
            // isSource does both.
            if (!Intrinsics.areEqual(string2, "dst") || bl2) {
                ServiceDiscoveryListener serviceDiscoveryListener = new ServiceDiscoveryListener(nsdPeerDiscovery);
                nsdPeerDiscovery.discoveryListener = serviceDiscoveryListener;
                String string3 = nsdPeerDiscovery.serviceType;
                // Protocol 1 is NsdManager.PROTOCOL_DNS_SD.
                nsdPeerDiscovery.nsdManager.discoverServices(string3, 1, serviceDiscoveryListener);
                // refreshTask first runs 5000 ms after browsing starts.
                nsdPeerDiscovery.handler.postDelayed(nsdPeerDiscovery.refreshTask, 5000L);
            }
        }
        catch (Exception exception) {
            nsdPeerDiscovery.onError.invoke();
            nsdPeerDiscovery.close();
        }
        return Unit.INSTANCE;
    }
}
