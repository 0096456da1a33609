/*
 * Sends one typed control request and tracks it until a reply arrives. The session builds a
 * session.request packet, the packet is sent wrapped as a command, and a Pending entry is stored
 * under the returned requestId. If the request is refused or fails, a failure action is posted to
 * the main thread instead.
 */
package app.pairing;

import android.os.SystemClock;

import java.util.Map;

import org.json.JSONObject;

public final class SessionRequestAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final ClientSession session;
    public final String type;
    public final JSONObject payload;
    public final kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> callback;

    @Override
    public final Object invoke() {
        ClientSession clientSession;
        kotlin.jvm.functions.Function0 failureAction;
        // The request is refused up front when no session id is set or 32 requests are already
        // pending.
        if (!(session.sessionId.length() != 0) || session.pending.size() >= 32) {
            clientSession = session;
            failureAction = new ControlFailedCallback(clientSession, type, callback);
        } else {
            try {
                JSONObject request = new JSONObject().put("type", type).put("payload", payload);
                JSONObject packet = session.call("session.request", request).getJSONObject("data");
                String requestId = packet.getString("requestId");
                JSONObject message = new JSONObject().put("kind", "command").put("packet", packet);
                ClientSession.sendBody(session, message);
                Map<String, ClientSession.Pending> map = session.pending;
                // The entry is added only after sendBody returns, so a failed send leaves nothing
                // pending. elapsedRealtime is monotonic, so later timing is unaffected by
                // wall-clock changes.
                map.put(requestId, new ClientSession.Pending(type, SystemClock.elapsedRealtime(), callback));
                return kotlin.Unit.INSTANCE;
            } catch (Exception e) {
                clientSession = session;
                failureAction = new ControlFailedAction(clientSession, type, callback);
            }
        }
        clientSession.postToMain(failureAction);
        return kotlin.Unit.INSTANCE;
    }

    public SessionRequestAction(ClientSession session, String type, JSONObject payload,
            kotlin.jvm.functions.Function1<? super Boolean, kotlin.Unit> callback) {
        super(0);
        this.session = session;
        this.type = type;
        this.payload = payload;
        this.callback = (kotlin.jvm.functions.Function1<Boolean, kotlin.Unit>) callback;
    }
}
