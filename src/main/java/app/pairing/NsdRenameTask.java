/*
 * Sets the session's device name, then re-registers its NSD service under that name when the role
 * is "dst" or file exchange is on, a transport exists and it is not closed. The transport's
 * current registration is removed first and the new one uses the session's retryCount. The
 * callback runs in every case.
 */
package app.pairing;

import android.net.nsd.NsdManager;

public final class NsdRenameTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final ClientSession connection;
    public final String name;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> callback;

    public NsdRenameTask(ClientSession connection, String name, kotlin.jvm.functions.Function0<kotlin.Unit> callback) {
        super(0);
        this.connection = connection;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        ClientSession rpConnection = this.connection;
        String name = this.name;
        rpConnection.deviceName = name;
        // Re-register the service under the new name
        if (kotlin.jvm.internal.Intrinsics.areEqual(rpConnection.role, "dst") || rpConnection.fileExchange) {
            NsdPeerDiscovery nsdPeerDiscovery = rpConnection.transport;
            if (nsdPeerDiscovery != null) {
                int i = rpConnection.retryCount;
                if (!nsdPeerDiscovery.closed) {
                    NsdManager.RegistrationListener listener = nsdPeerDiscovery.registrationListener;
                    if (listener != null) {
                        try {
                            // NsdManager throws when the listener is not registered; that is
                            // ignored so registration still proceeds.
                            nsdPeerDiscovery.nsdManager.unregisterService(listener);
                        } catch (RuntimeException unused) {
                        }
                    }
                    nsdPeerDiscovery.registerService(i, name);
                }
            }
        }
        // Runs whether or not the service was re-registered.
        this.callback.invoke();
        return kotlin.Unit.INSTANCE;
    }
}
