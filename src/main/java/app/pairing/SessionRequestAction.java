package app.pairing;

import android.os.SystemClock;

import java.util.Map;

import org.json.JSONObject;

public final class SessionRequestAction extends u4.j_2 implements t4.a_2 {
    public final ClientSession session;
    public final String type;
    public final JSONObject payload;
    public final t4.l_2<Boolean, j4.e_2> callback;

    @Override
    public final Object b() {
        ClientSession clientSession;
        t4.a_2 failureAction;
        // Requests are refused when there is no session id or when 32 are already awaiting
        // replies. This path posts ControlFailedCallback rather than ControlFailedAction.
        if (!(session.sessionId.length() != 0) || session.pending.size() >= 32) {
            clientSession = session;
            failureAction = new ControlFailedCallback(clientSession, type, callback);
        } else {
            try {
                JSONObject request = new JSONObject().put("type", type).put("payload", payload);
                JSONObject packet = session.call2("session.request", request).getJSONObject("data");
                String requestId = packet.getString("requestId");
                JSONObject message = new JSONObject().put("kind", "command").put("packet", packet);
                ClientSession.sendBody(session, message);
                // Registered only after the send succeeds, keyed by the requestId from the
                // session.request reply so the answer can be matched. elapsedRealtime keeps the
                // timestamp unaffected by wall-clock changes.
                Map<String, ClientSession.Pending> map = session.pending;
                map.put(requestId, new ClientSession.Pending(type, SystemClock.elapsedRealtime(), callback));
                return j4.e_2.a;
            } catch (Exception e) {
                clientSession = session;
                failureAction = new ControlFailedAction(clientSession, type, callback);
            }
        }
        // Both failure paths report back through postToMain instead of calling the callback
        // directly.
        clientSession.postToMain(failureAction);
        return j4.e_2.a;
    }

    public SessionRequestAction(ClientSession session, String type, JSONObject payload,
            t4.l_2<? super Boolean, j4.e_2> callback) {
        super(0);
        this.session = session;
        this.type = type;
        this.payload = payload;
        this.callback = (t4.l_2<Boolean, j4.e_2>) callback;
    }
}
