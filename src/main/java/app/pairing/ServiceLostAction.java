/*
 * Removes a lost service by name from everywhere the discovery manager tracks it: the services
 * map, the candidates, the pending queue and the peer store's map. It then passes the store's
 * current peer list to peersCallback, so the removal becomes visible.
 */
package app.pairing;

import android.net.nsd.NsdServiceInfo;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.auth.AuthContext;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Removes a lost service from all discovery state and publishes the updated peer list.
 */
public final class ServiceLostAction extends Lambda implements Function0 {
    public final NsdPeerDiscovery owner;
    public final NsdServiceInfo info;

    public ServiceLostAction(NsdServiceInfo info2, NsdPeerDiscovery discoveryManager) {
        super(0);
        this.owner = discoveryManager;
        this.info = info2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.owner.services.remove(this.info.getServiceName());
        this.owner.candidates.remove(this.info.getServiceName());
        ArrayDeque<NsdServiceInfo> pendingServices = this.owner.pendingServices;
        // Removes every queued entry with that name, not just the first, using the iterator so
        // that removal during traversal is allowed.
        Iterator<NsdServiceInfo> iterator = pendingServices.iterator();
        while (iterator.hasNext()) {
            if (Intrinsics.areEqual(iterator.next().getServiceName(), this.info.getServiceName())) {
                iterator.remove();
            }
        }
        AuthContext peerStore = this.owner.peerStore;
        String serviceName = this.info.getServiceName();
        Intrinsics.checkNotNullExpressionValue(serviceName, "info.serviceName");
        ((LinkedHashMap) peerStore.value).remove(serviceName);
        // Read after the removal above, so the published list no longer contains the lost service.
        List peers = peerStore.getPeers();
        this.owner.peersCallback.invoke(peers);
        return Unit.INSTANCE;
    }
}
