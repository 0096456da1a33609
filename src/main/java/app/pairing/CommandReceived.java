/*
 * Main-thread step for a command packet the core has already checked. It first checks that the
 * session and connection captured at receipt are still current. An accepted packet then goes to
 * the listener together with a CompleteCallback built from the same ids and packet. A refused
 * packet or any exception leads to a negative ack through sendAck, which sends on the worker after
 * checking the ids again.
 */
package app.pairing;

import com.selvivia.src.R;

import kotlin.Unit;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CommandReceived extends Lambda implements Function0 {
    public CommandReceived(String sessionId, ClientSession session, String connectionId, boolean ok, JSONObject response, JSONObject packet) {
        super(0);
        this.sessionId = sessionId;
        this.session = session;
        this.connectionId = connectionId;
        this.ok = ok;
        this.response = response;
        this.packet = packet;
    }

    public final String connectionId;
    public final boolean ok;
    public final JSONObject packet;
    public final JSONObject response;
    public final String sessionId;
    public final ClientSession session;

    @Override
    public final Object invoke() {
        ClientSession session = this.session;
        String expectedSessionId = this.sessionId;
        String expectedConnectionId = this.connectionId;
        // A command that outlived its session or connection is dropped, with no ack and no error
        // shown.
        if (!Intrinsics.areEqual(expectedSessionId, session.sessionId) || !Intrinsics.areEqual(expectedConnectionId, session.connectionId)) {
            return Unit.INSTANCE;
        }
        try {
            // getJSONObject or getBoolean throws when data or accepted is missing, and the catch
            // answers that with a negative ack.
            if (ok && response.getJSONObject("data").getBoolean("accepted")) {
                session.listener.onCommand(packet, new CompleteCallback(session, expectedSessionId, expectedConnectionId, packet));
            } else {
                // A packet the core rejected or did not accept is answered with a negative ack.
                sendAck(session, expectedSessionId, expectedConnectionId, packet, false);
            }
        } catch (Exception ex) {
            sendAck(session, expectedSessionId, expectedConnectionId, packet, false);
        }
        return Unit.INSTANCE;
    }

    /**
     * The ack is sent on the worker only if both ids still match when it runs. A negative ack also
     * shows the control-rejected error at once on the calling thread, whether or not the send
     * later happens.
     */
    public static final void sendAck(ClientSession session, String sessionId, String connectionId, JSONObject packet, boolean ok) {
        final class AckSend extends Lambda implements Function0 {
            AckSend() {
                super(0);
            }

            @Override
            public final Object invoke() {
                try {
                    if (Intrinsics.areEqual(sessionId, session.sessionId) && Intrinsics.areEqual(connectionId, session.connectionId)) {
                        ClientSession.sendBody(session, new JSONObject().put("kind", "ack").put("requestId", packet.getString("requestId")).put("sessionId", sessionId).put("ok", ok));
                    }
                    return Unit.INSTANCE;
                } catch (JSONException ex) {
                    throw rethrow(ex);
                }
            }

            // Rethrows the checked exception unchanged.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
        session.executeOnWorker(new AckSend());
        if (ok) {
            return;
        }
        session.listener.showError(R.string.control_rejected, new String[0]);
    }
}
