/*
 * Worker task that mirrors the latest discovered peers into the session's remote device registry
 * and resumes a pending reconnect. It removes ids seen last time but missing now, upserts every
 * current peer with a 45-second TTL, and then stores the new id set and list on the session. If a
 * retry is pending and no session id is set yet, it looks for the pending peer in the new list.
 * When found, it disconnects the current transport and connects to that peer.
 */
package app.pairing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PeerListUpdateTask
extends Lambda implements Function0 {
    public final ClientSession owner;
    public final List<LanPeer> devices;

    public PeerListUpdateTask(ClientSession rpConnection, List<LanPeer> list) {
        super(0);
        this.owner = rpConnection;
        this.devices = list;
    }

    @Override
    public final Object invoke() {
        try {
            ClientSession rpConnection = this.owner;
            List<LanPeer> list = this.devices;
            // Only ids are compared. A peer whose name, host or port changed keeps its id and is
            // simply upserted again.
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (LanPeer lanPeer : list) {
                arrayList.add(lanPeer.id);
            }
            Set set = CollectionsKt.toSet(arrayList);
            Set<String> pairedNames = rpConnection.pairedNameSet;
            Intrinsics.checkNotNullParameter(pairedNames, "<this>");
            // Previously announced devices that are no longer present
            Iterable removed;
            // Example: previous ids {a, b} and new ids {b, c} remove a and then upsert b and c. An
            // empty new list removes all previous ids.
            if (set.isEmpty()) {
                removed = CollectionsKt.toSet(pairedNames);
            } else {
                LinkedHashSet linkedHashSet = new LinkedHashSet();
                for (Object name : pairedNames) {
                    if (!set.contains(name)) {
                        linkedHashSet.add(name);
                    }
                }
                removed = linkedHashSet;
            }
            for (String string : (Iterable<String>)removed) {
                JSONObject jSONObject = new JSONObject().put("deviceId", string);
                Intrinsics.checkNotNullExpressionValue(jSONObject, "JSONObject().put(\"deviceId\", it)");
                rpConnection.call("device.remove", jSONObject);
            }
            for (LanPeer lanPeer : list) {
                // role follows fileExchange, src when true and dst otherwise, and is the same for
                // every peer.
                JSONObject jSONObject = new JSONObject().put("deviceId", lanPeer.id).put("name", lanPeer.name).put("host", lanPeer.host).put("port", lanPeer.port).put("role", rpConnection.fileExchange ? "src" : "dst").put("ttlSeconds", 45);
                Intrinsics.checkNotNullExpressionValue(jSONObject, "JSONObject().put(\"device\u2026 }).put(\"ttlSeconds\", 45)");
                rpConnection.call("device.upsert", jSONObject);
            }
            // The new set and list are stored only after every remove and upsert call succeeds. If
            // one throws, the previous set remains for the next comparison.
            rpConnection.pairedNameSet = set;
            rpConnection.peers = list;
            // A zero retryDeadline means no reconnect is waiting, and a non-empty sessionId means
            // one is already set. Either case ends the task here.
            if (rpConnection.retryDeadline == 0L) return Unit.INSTANCE;
            boolean bl = rpConnection.sessionId.length() == 0;
            if (!bl) return Unit.INSTANCE;
            LanPeer match = null;
            Iterator<LanPeer> iterator = list.iterator();
            while (iterator.hasNext()) {
                LanPeer candidate = iterator.next();
                LanPeer pendingPeer = rpConnection.pendingPeer;
                if (Intrinsics.areEqual(candidate.id, pendingPeer != null ? pendingPeer.id : null)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) return Unit.INSTANCE;
            // The deadline is cleared before connecting, so a later peer update finds it zero and
            // does not start a second reconnect.
            rpConnection.retryDeadline = 0L;
            try {
                ClientSession.callWithoutArgs(rpConnection, "transport.disconnect");
                boolean bl3 = rpConnection.connectionId.length() > 0;
                if (bl3) {
                    // Only a non-empty old connection id is added to ignoredConnectionIds before
                    // the id is reset.
                    rpConnection.ignoredConnectionIds.add(rpConnection.connectionId);
                }
                rpConnection.connectionId = "";
                rpConnection.connectTo(match);
            }
            catch (Exception exception) {
                // On failure the pending peer is dropped and the failure is reported on the main
                // thread.
                rpConnection.pendingPeer = null;
                rpConnection.postToMain(new ConnectionFailedAction(rpConnection));
            }
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
