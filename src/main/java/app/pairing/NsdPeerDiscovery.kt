/*
 * Advertises this device and finds peers of the same role over DNS-SD through NsdManager. Found
 * services are keyed by name in services, queued by enqueueService and resolved one at a time by
 * resolveNext, with ServiceResolveListener turning valid results into Candidates. connectCandidate
 * runs a TaskRunnable2 per candidate on a two-thread pool, and PeerUpdateAction applies the
 * outcome to the peer store and reports the list through peersCallback. close stops discovery and
 * registration, releases the multicast lock, shuts the pool down and clears all state.
 */
package app.pairing

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import app.auth.AuthContext
import app.transfer2.TaskRunner
import app.async.ScheduledAction
import app.async.TaskRunnable2
import java.io.Closeable
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class NsdPeerDiscovery(
    context: Context,
    @JvmField val ownId: String,
    peersFound: PeersFoundCallback,
    started: DiscoveryStartedTask,
    failed: DiscoveryFailedTask,
    @JvmField val isSource: Boolean,
) : Closeable {

    /**
     * A validated resolve result; probe is the port from the probe attribute, always in 1..65535
     * when built by the resolve listener.
     */
    data class Candidate(
        val info: NsdServiceInfo,
        val peer: LanPeer,
        val probe: Int,
    )

    class PeerUpdateAction(
        private val owner: NsdPeerDiscovery,
        private val name: String,
        private val candidate: Candidate,
        private val added: Boolean,
    ) : () -> Unit {
        /**
         * Clearing the pending mark first lets connectCandidate submit this name again. If the
         * name's candidate or service info is no longer the very object this task was given, the
         * result is stale: it is dropped and the current candidate, if any, is submitted anew.
         */
        override fun invoke() {
            owner.pendingNames.remove(name)
            if (owner.candidates[name] !== candidate || owner.services[name] !== candidate.info) {
                owner.candidates[name]?.let(owner::connectCandidate)
                return
            }
            val peerStore = owner.peerStore
            if (added) {
                val peer = candidate.peer
                // For example, device id X seen first as name A, then as B: adding B moves A into
                // replacedNames and drops its peer, namesById maps X to B, and a later add for A
                // changes nothing.
                if (name !in peerStore.replacedNames) {
                    // A different service name already advertising this device id is superseded.
                    peerStore.namesById[peer.id]?.takeIf { it != name }?.let { previousName ->
                        peerStore.replacedNames.add(previousName)
                        peerStore.peersByName.remove(previousName)
                    }
                    peerStore.namesById[peer.id] = name
                    peerStore.peersByName[name] = peer
                }
            } else {
                peerStore.peersByName.remove(name)
            }
            owner.peersCallback(peerStore.peerList)
        }

    }

    @JvmField val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    @JvmField val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Latest service info per service name; queued resolves and results are discarded when their
     * info no longer matches the entry here.
     */
    @JvmField val services = LinkedHashMap<String, NsdServiceInfo>()
    @JvmField val peerStore = AuthContext()
    @JvmField val candidates = LinkedHashMap<String, Candidate>()
    /**
     * Services awaiting resolution, oldest first, holding at most one entry per name because
     * enqueueService removes earlier ones.
     */
    @JvmField val pendingServices = ArrayDeque<NsdServiceInfo>()
    /**
     * Names with a connect task submitted and not yet cleared by PeerUpdateAction; blocks
     * duplicate submissions.
     */
    @JvmField val pendingNames = LinkedHashSet<String>()
    @JvmField val executor: ExecutorService = Executors.newFixedThreadPool(2)
    @Suppress("UNCHECKED_CAST")
    @JvmField val peersCallback = peersFound as (List<LanPeer>) -> Unit
    @Suppress("UNCHECKED_CAST")
    @JvmField val onStarted = started as () -> Unit
    @Suppress("UNCHECKED_CAST")
    @JvmField val onError = failed as () -> Unit
    @JvmField var multicastLock: WifiManager.MulticastLock? = null
    @JvmField var discoveryListener: ServiceDiscoveryListener? = null
    @JvmField var registrationListener: NsdManager.RegistrationListener? = null
    @JvmField var server: UdpPeerSocket? = null
    /**
     * The same isSource flag picks the advertised role and the role a resolved peer must
     * advertise, so only peers of the same role are accepted.
     */
    @JvmField val serviceType = if (isSource) SOURCE_SERVICE_TYPE else SINK_SERVICE_TYPE
    @JvmField var retryCount = 0
    @JvmField var refreshing = false
    @JvmField var resolving = false
    @JvmField var closed = false
    @JvmField var displayName = ""
    @JvmField val refreshTask = PeriodicScanTask(this)

    private inner class ServiceResolveListener(
        private val info: NsdServiceInfo,
    ) : NsdManager.ResolveListener {

        override fun onResolveFailed(service: NsdServiceInfo, errorCode: Int) {
            postAction {
                resolving = false
                // A peer is dropped only if this info is still current and no candidate exists, so
                // a failed re-resolve keeps a known candidate listed.
                if (services[info.serviceName] == info && !candidates.containsKey(info.serviceName)) {
                    peerStore.removePeer(info.serviceName)
                    peersCallback(peerStore.peerList)
                }
                resolveNext()
            }
        }

        override fun onServiceResolved(service: NsdServiceInfo) {
            postAction {
                resolving = false
                if (services[info.serviceName] != info) {
                    resolveNext()
                    return@postAction
                }
                val attributes = service.attributes.mapValues { (_, value) ->
                    value?.toString(Charsets.UTF_8).orEmpty()
                }
                val id = attributes["id"].orEmpty()
                // Drop control and format characters from the advertised name.
                val name = attributes["name"].orEmpty().filterNot {
                    Character.isISOControl(it) || Character.getType(it) == Character.FORMAT.toInt()
                }
                val host = service.host?.hostAddress.orEmpty()
                val peer = LanPeer(service.port, id, name, host)
                val probe = attributes["probe"]?.toIntOrNull() ?: 0
                // Rejects a wrong version or role, an empty, own or over-128-byte id, a name empty
                // after filtering or over 256 bytes, an empty host, or ports outside 1..65535; a
                // missing or non-numeric probe becomes 0 and so fails.
                if (attributes["v"] != "1" || attributes["role"] != (if (isSource) "src" else "dst") ||
                    id.isEmpty() || id.toByteArray(Charsets.UTF_8).size > 128 || id == ownId ||
                    name.isEmpty() || name.toByteArray(Charsets.UTF_8).size > 256 ||
                    host.isEmpty() || peer.port !in 1..65_535 || probe !in 1..65_535
                ) {
                    removePeer(info)
                } else {
                    val candidate = Candidate(info, peer, probe)
                    candidates[info.serviceName] = candidate
                    connectCandidate(candidate)
                }
                peersCallback(peerStore.peerList)
                resolveNext()
            }
        }
    }

    /**
     * The server job is submitted only while open and not already refreshing, with refreshing set
     * first to block a second submission. Every candidate is then resubmitted (pendingNames
     * filters those in flight) and every service queued again, iterating over copies.
     */
    fun refreshCandidates() {
        server?.takeUnless { closed || refreshing }?.let {
            refreshing = true
            executor.execute(ScheduledAction(it, this, 15))
        }
        candidates.toList().forEach { (_, candidate) -> connectCandidate(candidate) }
        services.toList().forEach { (_, info) -> enqueueService(info) }
    }

    private fun removePeer(info: NsdServiceInfo) {
        candidates.remove(info.serviceName)
        peerStore.removePeer(info.serviceName)
    }

    fun connectCandidate(candidate: Candidate) {
        val name = candidate.info.serviceName
        // Set.add returns false for a name already pending, so each name has at most one
        // outstanding task.
        if (closed || !pendingNames.add(name)) return
        executor.execute(TaskRunnable2(candidate, this, name, 10))
    }

    fun registerService(tcpPort: Int, displayName: String) {
        this.displayName = displayName
        val listener = ServiceRegistrationListener(this)
        registrationListener = listener
        val serviceInfo = NsdServiceInfo().apply {
            // For example, an id starting "abcdef12" gives "SelviVia-abcdef12-3f2a9c1e". The
            // random token makes each registration's name differ.
            val truncatedId = ownId.take(8)
            val token = UUID.randomUUID().toString().take(8)
            serviceName = "$SERVICE_NAME_PREFIX-$truncatedId-$token"
            serviceType = this@NsdPeerDiscovery.serviceType
            port = tcpPort
            setAttribute("id", ownId)
            setAttribute("name", displayName)
            setAttribute("role", if (isSource) "src" else "dst")
            setAttribute("v", "1")
            // The server must be set before this call; checkNotNull throws IllegalStateException
            // otherwise.
            setAttribute("probe", checkNotNull(server).localPort.toString())
        }
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (_: RuntimeException) {
            // A synchronous failure clears the listener so close does not try to unregister it,
            // then reports the error.
            registrationListener = null
            onError()
        }
    }

    fun postAction(action: () -> Unit) {
        handler.post(ScheduledAction(this, action, 16))
    }

    fun enqueueService(info: NsdServiceInfo) {
        pendingServices.removeAll { it.serviceName == info.serviceName }
        pendingServices.addLast(info)
        resolveNext()
    }

    /**
     * One resolve runs at a time: after a successful call, resolving stays true until a listener
     * callback clears it and calls resolveNext again. Entries no longer current are skipped. If
     * resolveService throws, the peer is dropped unless it is a candidate and a TaskRunner is
     * posted after 500 ms, leaving the queue waiting.
     */
    fun resolveNext() {
        while (!closed && !resolving && pendingServices.isNotEmpty()) {
            val info = pendingServices.removeFirst()
            if (services[info.serviceName] != info) continue
            resolving = true
            val listener = ServiceResolveListener(info)
            try {
                nsdManager.resolveService(info, listener)
                return
            } catch (_: RuntimeException) {
                resolving = false
                if (!candidates.containsKey(info.serviceName)) {
                    peerStore.removePeer(info.serviceName)
                    peersCallback(peerStore.peerList)
                }
                handler.postDelayed(TaskRunner(10, this), RESOLVE_RETRY_DELAY_MS)
                return
            }
        }
    }

    override fun close() {
        // The closed check makes close run once; removing handler callbacks first drops queued
        // main-thread work, exceptions from stopping discovery or unregistering are ignored, and
        // shutdownNow attempts to interrupt running tasks.
        if (closed) return
        closed = true
        handler.removeCallbacksAndMessages(null)
        discoveryListener?.let { listener ->
            try {
                nsdManager.stopServiceDiscovery(listener)
            } catch (_: RuntimeException) {
            }
        }
        registrationListener?.let { listener ->
            try {
                nsdManager.unregisterService(listener)
            } catch (_: RuntimeException) {
            }
        }
        multicastLock?.takeIf { it.isHeld }?.release()
        server?.close()
        executor.shutdownNow()
        candidates.clear()
        pendingNames.clear()
        pendingServices.clear()
        peerStore.peersByName.clear()
        peerStore.replacedNames.clear()
        peerStore.namesById.clear()
        services.clear()
    }

    companion object {
        private const val SINK_SERVICE_TYPE = "_selvivia._tcp."
        private const val SOURCE_SERVICE_TYPE = "_rpfiles._tcp."
        private const val SERVICE_NAME_PREFIX = "SelviVia"
        private const val RESOLVE_RETRY_DELAY_MS = 500L
    }
}

// The peer store is AuthContext in its no-argument form: value maps service names to peers, owner
// holds the superseded service names and sink maps each device id to its current service name.
@Suppress("UNCHECKED_CAST")
private val AuthContext.peersByName get() = value as MutableMap<String, LanPeer>

@Suppress("UNCHECKED_CAST")
private val AuthContext.replacedNames get() = owner as MutableSet<String>

@Suppress("UNCHECKED_CAST")
private val AuthContext.namesById get() = sink as MutableMap<String, String>

@Suppress("UNCHECKED_CAST")
private val AuthContext.peerList get() = peers as List<LanPeer>
