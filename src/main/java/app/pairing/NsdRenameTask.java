package app.pairing;

import android.net.nsd.NsdManager;

/**
 * Posted by RenameTask after the core accepts the new name. It stores the name and advertises the
 * service again under it.
 */
public final class NsdRenameTask extends u4.j_2 implements t4.a_2 {
    public final RpConnection connection;
    public final String name;
    public final t4.a_2<j4.e_2> callback;

    public NsdRenameTask(RpConnection connection, String name, t4.a_2<j4.e_2> callback) {
        super(0);
        this.connection = connection;
        this.name = name;
        this.callback = callback;
    }

    @Override
    public final Object b() {
        RpConnection rpConnection = this.connection;
        String name = this.name;
        rpConnection.deviceName = name;
        // Re-register the service under the new name
        if (u4.i_2.a(rpConnection.role, "dst") || rpConnection.fileExchange) {
            NsdPeerDiscovery nsdPeerDiscovery = rpConnection.transport;
            if (nsdPeerDiscovery != null) {
                int i = rpConnection.retryCount;
                // A closed transport is left alone. A failed unregister is ignored so registration
                // under the new name is still attempted.
                if (!nsdPeerDiscovery.closed) {
                    NsdManager.RegistrationListener listener = nsdPeerDiscovery.registrationListener;
                    if (listener != null) {
                        try {
                            nsdPeerDiscovery.nsdManager.unregisterService(listener);
                        } catch (RuntimeException unused) {
                        }
                    }
                    nsdPeerDiscovery.registerService(i, name);
                }
            }
        }
        // The callback runs in every case, including when nothing was re-registered.
        this.callback.b();
        return j4.e_2.a;
    }
}
