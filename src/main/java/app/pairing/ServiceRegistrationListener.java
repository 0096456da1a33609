/*
 * Receives NsdManager registration callbacks for the local service and posts success or failure
 * actions through the discovery manager. It passes itself along, so those actions can check that
 * it is still the active listener. Unregister outcomes only null-check their argument.
 */
package app.pairing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import kotlin.jvm.internal.Intrinsics;

/**
 * NSD registration listener for our local service, posting results through the discovery manager.
 */
public final class ServiceRegistrationListener implements NsdManager.RegistrationListener {
    public final NsdPeerDiscovery owner;

    public ServiceRegistrationListener(NsdPeerDiscovery discoveryManager) {
        this.owner = discoveryManager;
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onServiceRegistered(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
        // Passing this lets ServiceRegisteredAction compare it against the manager's
        // registrationListener.
        this.owner.postAction(new ServiceRegisteredAction(this.owner, this));
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onRegistrationFailed(NsdServiceInfo info, int code) {
        Intrinsics.checkNotNullParameter(info, "info");
        // The failure code is not forwarded; RegistrationFailedAction only checks the listener
        // identity.
        this.owner.postAction(new RegistrationFailedAction(this.owner, this));
    }

    /**
     * Unregistration success and failure cause no state change here.
     */
    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onServiceUnregistered(NsdServiceInfo info) {
        Intrinsics.checkNotNullParameter(info, "info");
    }

    @Override // android.net.nsd.NsdManager.RegistrationListener
    public final void onUnregistrationFailed(NsdServiceInfo info, int code) {
        Intrinsics.checkNotNullParameter(info, "info");
    }
}
