/*
 * Receives NsdManager discovery callbacks and turns each one that matters into an action handed to
 * the discovery manager's postAction, instead of touching manager state directly. A discovery
 * start posts onStarted. Found and lost services become ServiceFoundAction and ServiceLostAction,
 * and start or stop failures become actions that call onError. A discovery stop only null-checks
 * its type.
 */
package app.pairing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

/**
 * NSD discovery listener that posts discovery callbacks through the discovery manager.
 */
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final NsdPeerDiscovery owner;

    public ServiceDiscoveryListener(NsdPeerDiscovery discoveryManager) {
        this.owner = discoveryManager;
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onDiscoveryStarted(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
        // onStarted is posted as is; it is the same callback that ServiceRegisteredAction invokes.
        this.owner.postAction(this.owner.onStarted);
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onDiscoveryStopped(String type) {
        Intrinsics.checkNotNullParameter(type, "type");
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onServiceFound(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        // The info object travels inside the action, so filtering by type and by the size limit
        // happens later, not here.
        this.owner.postAction(new ServiceFoundAction(info, this.owner));
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onServiceLost(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        this.owner.postAction(new ServiceLostAction(info, this.owner));
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onStartDiscoveryFailed(String type, int errorCode) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.owner.postAction(new DiscoveryStartFailedAction(this.owner));
    }

    @Override // android.net.nsd.NsdManager.DiscoveryListener
    public final void onStopDiscoveryFailed(String type, int errorCode) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.owner.postAction(new DiscoveryStopFailedAction(this.owner));
    }
}
