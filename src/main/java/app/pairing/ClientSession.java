/*
 * Drives one client's link to a peer through RPC calls on the core client. Each pollEvents call
 * handles one batch of transport events. It tracks the current connection, the pairing connection
 * and the attached session ids, retries failed connects on later ports within a deadline, and
 * hands message bodies to handleControl. Sent controls wait in the pending map until an ack, a
 * timeout or a disconnect removes them. UI work goes to the main looper through postToMain, acks
 * and file statuses are sent through executeOnWorker, and close stops both. Paired names and
 * addresses persist in preference files kept apart per mode.
 */
package app.pairing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.selvivia.src.R;

import app.core.CoreClient;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ClientSession implements Closeable {
    public interface Listener {
        void showError(int resId, String... args);

        void onCommand(JSONObject packet, CompleteCallback responder) throws UnknownHostException, JSONException;

        void onPlayback(JSONObject state);

        void onDisconnected();

        void onAck(JSONObject data);

        void onPeerNameChanged(String peerId, String oldName, String newName);

        void onPeersChanged(List<LanPeer> peers);

        void onFileStatus(JSONObject state);

        void onConnectionStateChanged(String peerId, String connectionId, boolean connected);
    }

    /**
     * Age limits for a pending request, measured in pollEvents as SystemClock.elapsedRealtime
     * minus Pending.sentAt; file-exchange sessions use the longer one.
     */
    private static final int CONTROL_TIMEOUT_MS = 10_000;
    private static final int FILE_CONTROL_TIMEOUT_MS = 120_000;
    /**
     * Sanitized peer names are cut to this many chars before they are stored.
     */
    private static final int MAX_PEER_NAME_LENGTH = 80;
    public final Context context;
    public final String role;
    public final String deviceId;
    public String deviceName;
    public final CoreClient core;
    public final ScheduledExecutorService executor;
    public final Listener listener;
    public final boolean fileExchange;
    /**
     * Keyed by peer id; holds each paired peer's last sanitized display name.
     */
    public final SharedPreferences pairedNames;
    /**
     * Holds "<peerId>.host" and "<peerId>.port" from the last successful connect to that peer;
     * loadPairedPeer reads them back.
     */
    public final SharedPreferences pairedAddresses;
    /**
     * Bound to the main looper, so every postToMain task runs on the UI thread; close empties its
     * queue.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Connection that controls are sent on and accepted from; empty when there is none. It may
     * equal pairingConnectionId while no session is attached.
     */
    public volatile String connectionId = "";
    /**
     * Connection currently in pairing, empty otherwise; it is cleared on a successful connect and
     * when that connection drops.
     */
    public String pairingConnectionId = "";
    /**
     * Core session attached after transport.connected; empty means no session. Incoming messages
     * and envelopes are matched against it.
     */
    public volatile String sessionId = "";
    /**
     * Requests awaiting an ack, keyed by request id in insertion order. An entry leaves on its
     * ack, on timeout, or when the current connection drops.
     */
    public final LinkedHashMap<String, Pending> pending = new LinkedHashMap<>();
    public Set<String> pairedNameSet = Collections.emptySet();
    /**
     * elapsedRealtime instant until which failed connects are retried on the next port. 0 means no
     * retry window, and only then may connectTo ask for auto-pairing.
     */
    public long retryDeadline;
    /**
     * Peer of the latest connectTo call. It is used to store the address on connect and as the
     * base for port retries.
     */
    public volatile LanPeer pendingPeer;
    public List<LanPeer> peers = Collections.emptyList();
    /**
     * Events whose connectionId is in this set are skipped. An id leaves the set when its
     * transport.disconnected event arrives.
     */
    public final LinkedHashSet<String> ignoredConnectionIds = new LinkedHashSet<>();
    public NsdPeerDiscovery transport;
    public ScheduledFuture<?> pollFuture;
    public int retryCount;
    /**
     * Once set, pollEvents and executeOnWorker do nothing.
     */
    public volatile boolean closed;

    public ClientSession(
        Context context,
        String role,
        String deviceId,
        String deviceName,
        CoreClient core,
        ScheduledExecutorService executor,
        Listener listener,
        boolean fileExchange
    ) {
        this.context = context;
        this.role = role;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.core = core;
        this.executor = executor;
        this.listener = listener;
        this.fileExchange = fileExchange;
        // Each mode opens its own name and address files, so file-exchange pairings and the others
        // never share entries.
        this.pairedNames = context.getSharedPreferences(fileExchange
            ? "file_exchange_paired_device_names"
            : "paired_device_names", Context.MODE_PRIVATE);
        this.pairedAddresses = context.getSharedPreferences(fileExchange
            ? "file_exchange_paired_device_addresses"
            : "paired_device_addresses", Context.MODE_PRIVATE);
    }

    /**
     * Handles one batch from transport.poll, then issues events.poll, then expires overdue pending
     * requests. Any exception stops the batch: later events in it are not processed, and the catch
     * below disconnects the transport.
     */
    public static final void pollEvents(ClientSession session) {
        if (!session.closed) {
            try {
                JSONArray events = callWithoutArgs(session, "transport.poll").getJSONArray("data");
                int length = events.length();
                for (int index = 0; index < length; index++) {
                    JSONObject event = events.getJSONObject(index);
                    JSONObject data = event.getJSONObject("data");
                    String type = event.getString("type");
                    String eventConnectionId = data.optString("connectionId");
                    // The disconnect that ends an ignored connection also drops its id, so the set
                    // does not keep ids of finished connections.
                    if (session.ignoredConnectionIds.contains(eventConnectionId)) {
                        if (Intrinsics.areEqual(type, "transport.disconnected")) {
                            session.ignoredConnectionIds.remove(eventConnectionId);
                        }
                        continue;
                    }
                    switch (type) {
                        case "transport.pairing": {
                            // An inbound pairing ends any retry window.
                            session.retryDeadline = 0L;
                            session.pairingConnectionId = data.getString("connectionId");
                            // With no session attached, the pairing connection also becomes the
                            // one used for controls; with a session, the current connection stays
                            // as it is.
                            boolean idle = session.sessionId.length() == 0;
                            if (idle) {
                                session.connectionId = session.pairingConnectionId;
                            }
                            session.postToMain(new ConnectionInfoTask(idle, session, data));
                            break;
                        }
                        case "transport.disconnected": {
                            Log.w("RpConnection", session.role + " disconnected: " + data.optString("reason"));
                            String closedId = data.getString("connectionId");
                            // Losing the pairing connection clears the pairing state. If a
                            // different connection is still current, ConnectionResumed is posted
                            // for it.
                            if (Intrinsics.areEqual(closedId, session.pairingConnectionId)) {
                                session.pairingConnectionId = "";
                                session.postToMain(new ClearStateTask(session));
                                if (session.connectionId.length() > 0 && !Intrinsics.areEqual(closedId, session.connectionId)) {
                                    session.postToMain(new ConnectionResumed(session));
                                }
                            }
                            // Only loss of the current connection ends the session; drops of other
                            // connections stop at the pairing check above.
                            if (Intrinsics.areEqual(closedId, session.connectionId)) {
                                String reason = data.getString("reason");
                                LanPeer peer = session.pendingPeer;
                                // While the connect deadline lasts, retry recoverable failures on the next port.
                                if (session.retryDeadline > SystemClock.elapsedRealtime() && peer != null
                                    && peer.port < (session.fileExchange ? 65535 : 49638)
                                    && kotlin.collections.SetsKt.setOf(new String[]{"CONNECT_FAILED", "TIMEOUT", "TLS_FAILED",
                                        "WEBSOCKET_FAILED", "PEER_MISMATCH", "INVALID_PACKET", "DISCONNECTED",
                                        "SEND_FAILED", "VERSION_MISMATCH"}).contains(reason)) {
                                    // Example: a connect to port 49630 fails with TIMEOUT inside
                                    // the window, so 49631 is tried next; outside file exchange,
                                    // retries stop once the port reaches 49638. break leaves the
                                    // switch with the session and pending map kept. If connectTo
                                    // throws, the teardown below runs instead.
                                    try {
                                        session.connectTo(LanPeer.withPort(peer, peer.port + 1));
                                        break;
                                    } catch (Exception ignored) {
                                    }
                                }
                                // Teardown ends the window, forgets the target and closes the core
                                // session before the ids are reset.
                                session.retryDeadline = 0L;
                                session.pendingPeer = null;
                                callWithoutArgs(session, "session.close");
                                boolean hadPairing = session.pairingConnectionId.length() > 0;
                                // Falls back to the pairing connection, or to empty when nothing
                                // is pairing.
                                session.connectionId = session.pairingConnectionId;
                                session.sessionId = "";
                                boolean hadPending = !session.pending.isEmpty();
                                Collection<Pending> values = session.pending.values();
                                // Copies the pending requests before the map is cleared, so they
                                // can still be handed to DisconnectTask.
                                List list = kotlin.collections.CollectionsKt.toList(values);
                                session.pending.clear();
                                session.postToMain(new DisconnectTask(list, session, hadPairing, reason, hadPending));
                            }
                            break;
                        }
                        case "transport.message": {
                            // Bodies from a stale connection or another session are dropped
                            // silently. A matching body that handleControl rejects throws into the
                            // catch below.
                            if (!Intrinsics.areEqual(data.getString("connectionId"), session.connectionId)
                                || !Intrinsics.areEqual(data.getString("sessionId"), session.sessionId)) {
                                break;
                            }
                            session.handleControl(data.getJSONObject("body"));
                            break;
                        }
                        case "transport.connected": {
                            Log.i("RpConnection", session.role + " connected");
                            session.retryDeadline = 0L;
                            LanPeer peer = session.pendingPeer;
                            // The address is stored only when the connected peer is the one
                            // connectTo targeted, so a connection from another peer does not
                            // overwrite it.
                            if (peer != null) {
                                if (!Intrinsics.areEqual(peer.id, data.getString("peerId"))) {
                                    peer = null;
                                }
                                if (peer != null) {
                                    session.pairedAddresses.edit().putString(peer.id + ".host", data.getString("remoteHost"))
                                        .putInt(peer.id + ".port", peer.port).apply();
                                }
                            }
                            session.pairingConnectionId = "";
                            String rawName = data.getString("name");
                            // Drop control and format characters from the peer's name.
                            StringBuilder builder = new StringBuilder();
                            // Example: a tab or a zero-width joiner inside the name is removed,
                            // and the other chars are kept in order.
                            for (int charIndex = 0; charIndex < rawName.length(); charIndex++) {
                                char ch = rawName.charAt(charIndex);
                                if (!Character.isISOControl(ch) && Character.getType(ch) != Character.FORMAT) {
                                    builder.append(ch);
                                }
                            }
                            // The cut comes after removal, so the limit counts only kept chars. An
                            // empty or all-space result is replaced by the localized
                            // unknown-device name.
                            String peerName = kotlin.text.StringsKt.take(builder.toString(), MAX_PEER_NAME_LENGTH);
                            if (kotlin.text.StringsKt.isBlank(peerName)) {
                                peerName = session.context.getString(R.string.unknown_device_name);
                            }
                            session.pairedNames.edit().putString(data.getString("peerId"), peerName).apply();
                            // Closes any earlier core session before attaching the new one, then
                            // adopts the new ids, so bodies still tagged with the old session fail
                            // the check in transport.message.
                            callWithoutArgs(session, "session.close");
                            session.call("session.attach", new JSONObject().put("peerId", data.getString("peerId"))
                                .put("sessionId", data.getString("sessionId")));
                            session.connectionId = data.getString("connectionId");
                            session.sessionId = data.getString("sessionId");
                            session.postToMain(new PairingSuccessTask(session, data));
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Issued after every batch with a limit of 64; its reply is not used here.
                session.call("events.poll", new JSONObject().put("limit", 64));
                long now = SystemClock.elapsedRealtime();
                // Expired entries are collected first and removed afterwards, because removing
                // from the map while iterating its entry set would throw
                // ConcurrentModificationException.
                LinkedHashMap<String, Pending> expired = new LinkedHashMap<>();
                for (Map.Entry<String, Pending> entry : session.pending.entrySet()) {
                    // Example: outside file exchange, a request sent at 5,000 ms still waits at
                    // 15,000 ms, since 10,000 is not over the limit, and it expires at 15,001.
                    if (now - entry.getValue().sentAt > (session.fileExchange ? FILE_CONTROL_TIMEOUT_MS : CONTROL_TIMEOUT_MS)) {
                        expired.put(entry.getKey(), entry.getValue());
                    }
                }
                for (Map.Entry<String, Pending> entry : expired.entrySet()) {
                    session.pending.remove(entry.getKey());
                    session.postToMain(new TimeoutTask(session, entry.getValue()));
                }
            } catch (Exception ex) {
                Log.e("RpConnection", session.role + " connection event processing failed", ex);
                // A failure ends any retry window and asks the core to disconnect. If that request
                // fails it is ignored, so the error can still be shown.
                session.retryDeadline = 0L;
                try {
                    callWithoutArgs(session, "transport.disconnect");
                } catch (Exception ignored) {
                }
                session.postToMain(new OperationFailed(session));
            }
        }
    }

    /**
     * Rebuilds a peer from the address stored on its last connect. Returns null when no host was
     * stored or the host is blank; a missing port falls back to 49628.
     */
    public static final LanPeer loadPairedPeer(ClientSession session, String peerId, String peerName) {
        String host = session.pairedAddresses.getString(peerId + ".host", null);
        if (host == null || kotlin.text.StringsKt.isBlank(host)) return null;
        return new LanPeer(session.pairedAddresses.getInt(peerId + ".port", 49628), peerId, peerName, host);
    }

    /**
     * Sends over whatever connectionId holds at the moment of the call; a refusal surfaces as the
     * exception from call.
     */
    public static final void sendBody(ClientSession session, JSONObject body) throws JSONException {
        session.call("transport.send", new JSONObject().put("connectionId", session.connectionId).put("body", body));
    }

    /**
     * Records the target first, so the connect and disconnect events can refer to it. It then asks
     * the core to connect and adopts the returned connection id at once.
     */
    public final void connectTo(LanPeer peer) throws JSONException {
        pendingPeer = peer;
        // Auto-pairing is requested only outside a retry window, and only when the connection
        // preference enables it.
        JSONObject args = new JSONObject().put("peerId", peer.id).put("host", peer.host).put("port", peer.port)
            .put("autoPair",
                retryDeadline == 0L && context.getSharedPreferences("connection", Context.MODE_PRIVATE).getBoolean("autoPair", false));
        long deadline = retryDeadline;
        if (deadline != 0L) {
            // During retries each attempt is capped by the time left in the window: 5,000 ms left
            // gives 2000, 300 ms gives 300, and an expired window gives 1.
            args.put("timeoutMs", kotlin.ranges.RangesKt.coerceIn(deadline - SystemClock.elapsedRealtime(), 1L, 2000L));
        }
        connectionId = call("transport.connect", args).getJSONObject("data").getString("connectionId");
    }

    public static JSONObject callWithoutArgs(ClientSession session, String method) {
        return session.call(method, new JSONObject());
    }

    /**
     * Sets closed first, so pollEvents and executeOnWorker stop, and cancels polling without
     * interrupting a poll already running. It then drops queued main-thread tasks and stops the
     * service through the executor directly, because executeOnWorker would skip the task now that
     * closed is set.
     */
    @Override
    public final void close() {
        closed = true;
        if (pollFuture != null) pollFuture.cancel(false);
        if (transport != null) transport.close();
        handler.removeCallbacksAndMessages(null);
        executor.execute(new ServiceStopTask(this, 0));
    }

    /**
     * Sends one RPC to the core and returns the whole reply. A reply without ok true becomes an
     * IllegalStateException. Its message is the error's code, or an empty string when the error
     * object has no code, or CORE_ERROR when no error object is given.
     */
    public final JSONObject call(String method, JSONObject args) {
        JSONObject response;
        try {
            response = core.call(method, args);
        } catch (Exception ex) {
            // A malformed core reply is rethrown unchanged, without declaring it.
            throw rethrow(ex);
        }
        if (!response.optBoolean("ok")) {
            JSONObject error = response.optJSONObject("error");
            String code = error != null ? error.optString("code") : null;
            throw new IllegalStateException(code == null ? "CORE_ERROR" : code);
        }
        return response;
    }

    // Rethrows a checked exception unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException where this is used, so the checked type need not be
        // declared. The method never returns, and callers write throw rethrow(...) so the branch
        // ends there.
        throw (T) thrown;
    }

    /**
     * Tasks given after close are dropped without running.
     */
    public final void executeOnWorker(Function0 task) {
        if (!closed) {
            executor.execute(new GuardedActionRunnable(this, task, 1));
        }
    }

    /**
     * Validates and dispatches one control envelope from the current connection and session; any
     * broken rule throws, and pollEvents turns that into a disconnect. The kinds ack, fileStatus
     * and playback are accepted only with role src and the current sessionId. command is accepted
     * only with role dst or in file exchange.
     */
    public final void handleControl(JSONObject envelope) throws JSONException {
        String kind = envelope.getString("kind");
        switch (kind) {
            case "ack": {
                if (!(Intrinsics.areEqual(role, "src") && Intrinsics.areEqual(envelope.getString("sessionId"), sessionId))) {
                    throw new IllegalStateException("Check failed.");
                }
                // An unknown or already expired request id is ignored. Because the entry is
                // removed here, a duplicate ack for the same id is ignored too.
                Pending request = pending.remove(envelope.getString("requestId"));
                if (request == null) {
                    return;
                }
                boolean ok = envelope.getBoolean("ok");
                postToMain(new AckReceived(request, ok, this));
                return;
            }
            case "command": {
                if (!(Intrinsics.areEqual(role, "dst") || fileExchange)) {
                    throw new IllegalStateException("Check failed.");
                }
                JSONObject packet = envelope.getJSONObject("packet");
                // Calls the core directly rather than through call, so a refusal comes back as ok
                // false instead of throwing. The current ids are captured, so CommandReceived can
                // drop the result if the session changes before it runs.
                JSONObject response = core.call("session.receive", new JSONObject().put("packet", packet));
                boolean ok = response.getBoolean("ok");
                postToMain(new CommandReceived(sessionId, this, connectionId, ok, response, packet));
                return;
            }
            case "fileStatus": {
                if (!(Intrinsics.areEqual(role, "src") && Intrinsics.areEqual(envelope.getString("sessionId"), sessionId))) {
                    throw new IllegalStateException("Check failed.");
                }
                JSONObject state = envelope.getJSONObject("state");
                // Example: a transferId of 128 chars passes, while 129 chars or an empty one
                // fails; received must lie between 0 and size.
                int transferIdLength = state.getString("transferId").length();
                if (!(1 <= transferIdLength && transferIdLength < 129)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!kotlin.collections.CollectionsKt.listOf(new String[]{"receiving", "saving", "complete", "failed"})
                    .contains(state.getString("state"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!(state.getLong("received") >= 0L && state.getLong("size") >= state.getLong("received"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Captured now and compared again on the main thread, so a status is not delivered
                // if the session changes first.
                String expected = sessionId;
                final class FileStatusDelivery extends Lambda implements Function0 {
                    FileStatusDelivery() {
                        super(0);
                    }

                    @Override
                    public final Object invoke() {
                        if (Intrinsics.areEqual(expected, sessionId)) {
                            listener.onFileStatus(state);
                        }
                        return Unit.INSTANCE;
                    }
                }
                postToMain(new FileStatusDelivery());
                return;
            }
            case "playback": {
                if (!(Intrinsics.areEqual(role, "src") && Intrinsics.areEqual(envelope.getString("sessionId"), sessionId))) {
                    throw new IllegalStateException("Check failed.");
                }
                String expected = sessionId;
                JSONObject state = envelope.getJSONObject("state");
                // Accepted ranges are mediaId 1 to 128 chars, playId 1 to 64 chars, non-negative
                // position and duration, and a finite volume from 0.0 to 1.0, so 1.0 passes and
                // 1.01 fails.
                if (!kotlin.collections.CollectionsKt.listOf(new String[]{"idle", "loading", "playing", "paused", "stopped", "ended", "error"})
                    .contains(state.getString("state"))) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                int mediaIdLength = state.getString("mediaId").length();
                boolean validIds;
                if (1 <= mediaIdLength && mediaIdLength < 129) {
                    int playIdLength = state.getString("playId").length();
                    validIds = 1 <= playIdLength && playIdLength < 65;
                } else {
                    validIds = false;
                }
                if (!validIds) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (!(state.getLong("positionMs") >= 0L && state.getLong("durationMs") >= 0L)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                double volume = state.getDouble("volume");
                if (Double.isInfinite(volume) || Double.isNaN(volume) || !(0.0 <= volume && volume <= 1.0)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                final class PlaybackDelivery extends Lambda implements Function0 {
                    PlaybackDelivery() {
                        super(0);
                    }

                    @Override
                    public final Object invoke() {
                        if (Intrinsics.areEqual(sessionId, expected)) {
                            listener.onPlayback(state);
                        }
                        return Unit.INSTANCE;
                    }
                }
                postToMain(new PlaybackDelivery());
                return;
            }
            default:
                break;
        }
        // Unknown kinds throw, which ends event processing like any other failed check.
        throw new IllegalStateException("Unknown control envelope");
    }

    /**
     * Reads the session id at once, so a state without one throws here. The send happens later on
     * the worker, and only if this side may send statuses and that session is still current.
     */
    public final void sendFileStatus(JSONObject state) throws JSONException {
        String expected = state.getString("sessionId");
        final class FileStatusSend extends Lambda implements Function0 {
            FileStatusSend() {
                super(0);
            }

            @Override
            public final Object invoke() {
                try {
                    if (("dst".equals(role) || fileExchange) && expected.length() > 0 && Intrinsics.areEqual(expected, sessionId)) {
                        sendBody(ClientSession.this, new JSONObject().put("kind", "fileStatus").put("sessionId", expected)
                            .put("state", state));
                    }
                    return Unit.INSTANCE;
                } catch (JSONException ex) {
                    // A JSON failure leaves the worker task unchanged.
                    throw rethrow(ex);
                }
            }

            // Rethrows the checked exception unchanged.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
        executeOnWorker(new FileStatusSend());
    }

    /**
     * Wraps the task in GuardedActionRunnable and queues it on the main looper; close removes
     * anything still queued.
     */
    public final void postToMain(Function0 task) {
        handler.post(new GuardedActionRunnable(this, task, 0));
    }

    /**
     * Record for one sent control awaiting an ack. sentAt must come from
     * SystemClock.elapsedRealtime, because pollEvents measures age against it. result may be null,
     * and AckReceived then skips it. Equality and hashing compare all three fields.
     */
    public static final class Pending {
        public final String command;
        public final long sentAt;
        public final Function1<Boolean, Unit> result;

        @SuppressWarnings("unchecked")
        public Pending(String command, long sentAt, Function1<? super Boolean, Unit> result) {
            this.command = command;
            this.sentAt = sentAt;
            this.result = (Function1<Boolean, Unit>) result;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Pending)) {
                return false;
            }
            Pending that = (Pending) other;
            if (!Intrinsics.areEqual(command, that.command)) {
                return false;
            }
            if (sentAt != that.sentAt) {
                return false;
            }
            return Intrinsics.areEqual(result, that.result);
        }

        @Override
        public final int hashCode() {
            int hash = command.hashCode() * 31;
            // Folds the long into an int by xoring its two halves, as Long.hashCode does; a null
            // result adds 0.
            return (hash + (int) (sentAt ^ sentAt >>> 32)) * 31 + (result == null ? 0 : result.hashCode());
        }

        @Override
        public final String toString() {
            return "Pending(command=" + command + ", sentAt=" + sentAt + ", result=" + result + ")";
        }
    }

    /**
     * Value holder for a paired peer with an optional address. Equality and hashing cover id, name
     * and address, and a null address hashes to 0.
     */
    public static final class PairedPeer {
        public final String id;
        public final String name;
        public final LanPeer address;

        public PairedPeer(String id, String name, LanPeer address) {
            this.id = id;
            this.name = name;
            this.address = address;
        }

        @Override
        public final int hashCode() {
            int hash = id.hashCode() * 31;
            int combined = (hash + name.hashCode()) * 31;
            return combined + (address == null ? 0 : address.hashCode());
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PairedPeer)) {
                return false;
            }
            PairedPeer that = (PairedPeer) other;
            if (!Intrinsics.areEqual(id, that.id)) {
                return false;
            }
            if (!Intrinsics.areEqual(name, that.name)) {
                return false;
            }
            return Intrinsics.areEqual(address, that.address);
        }

        @Override
        public final String toString() {
            return "PairedPeer(id=" + id + ", name=" + name + ", address=" + address + ")";
        }
    }
}
