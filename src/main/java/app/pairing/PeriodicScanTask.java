/*
 * Self-rescheduling retry loop for NSD discovery. Unless the manager is closed, each run retries
 * every current candidate and increments the shared retry counter. Every fourth run it also
 * re-enqueues all known services. It then posts itself again 5 seconds later.
 */
package app.pairing;

import android.net.nsd.NsdServiceInfo;

import java.util.Collection;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Periodically retries the candidates and, every fourth run, re-queues the known services.
 */
public final class PeriodicScanTask implements Runnable {
    public final NsdPeerDiscovery owner;

    public PeriodicScanTask(NsdPeerDiscovery discoveryManager) {
        this.owner = discoveryManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Returning here without reposting is what ends the loop once the manager is closed.
        if (this.owner.closed) {
            return;
        }
        Collection<NsdPeerDiscovery.Candidate> candidates = this.owner.candidates.values();
        // Iterates over a copy, so connectCandidate may change the candidates map without breaking
        // the loop.
        for (NsdPeerDiscovery.Candidate candidate : CollectionsKt.toList(candidates)) {
            Intrinsics.checkNotNullExpressionValue(candidate, "it");
            this.owner.connectCandidate(candidate);
        }
        this.owner.retryCount++;
        // Counts 4, 8, 12 and so on trigger the re-queue, roughly every 20 seconds of runs.
        if (this.owner.retryCount % 4 == 0) {
            Collection<NsdServiceInfo> services = this.owner.services.values();
            for (NsdServiceInfo service : CollectionsKt.toList(services)) {
                Intrinsics.checkNotNullExpressionValue(service, "it");
                this.owner.enqueueService(service);
            }
        }
        this.owner.handler.postDelayed(this, 5000L);
    }
}
