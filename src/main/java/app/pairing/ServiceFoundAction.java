/*
 * Accepts a found service only when its type matches the manager's, ignoring trailing dots. Its
 * name must also already be known, or fewer than 128 services must be stored. An accepted service
 * replaces any entry under the same name and is passed to enqueueService.
 */
package app.pairing;

import android.net.nsd.NsdServiceInfo;

import java.util.LinkedHashMap;

import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Records a discovered service of the matching type (up to 128 services) and queues it.
 */
public final class ServiceFoundAction extends Lambda implements Function0 {
    public final NsdServiceInfo info;
    public final NsdPeerDiscovery owner;

    public ServiceFoundAction(NsdServiceInfo info2, NsdPeerDiscovery discoveryManager) {
        super(0);
        this.info = info2;
        this.owner = discoveryManager;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Trailing dots are trimmed on both sides, so a type ending in '.' equals the same type
        // without it; a known name is still accepted when the map is full.
        if (Intrinsics.areEqual(StringsKt.trimEnd(this.info.getServiceType(), new char[]{'.'}),
                StringsKt.trimEnd(this.owner.serviceType, new char[]{'.'}))
                && (this.owner.services.containsKey(this.info.getServiceName())
                || this.owner.services.size() < 128)) {
            // A different info object under an existing name drops that name's candidate, so
            // PeriodicScanTask does not retry the stale one.
            if (this.owner.services.get(this.info.getServiceName()) != this.info) {
                this.owner.candidates.remove(this.info.getServiceName());
            }
            LinkedHashMap<String, NsdServiceInfo> linkedHashMap = this.owner.services;
            String serviceName = this.info.getServiceName();
            Intrinsics.checkNotNullExpressionValue(serviceName, "info.serviceName");
            linkedHashMap.put(serviceName, this.info);
            this.owner.enqueueService(this.info);
        }
        return Unit.INSTANCE;
    }
}
