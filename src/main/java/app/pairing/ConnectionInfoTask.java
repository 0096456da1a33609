/*
 * Task that passes a peer's connection details from a JSON object to the session's listener, which
 * then opens the pairing prompt. When connecting is set, it first reports a connecting state. It
 * then reads three string fields and calls onPeerNameChanged with them. A missing field makes
 * getString throw, and that exception is rethrown unchecked.
 */
package app.pairing;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ConnectionInfoTask extends Lambda implements Function0 {
    public final boolean $connecting;
    public final ClientSession this$0;
    public final JSONObject $data;

    @Override
    public final Object invoke() {
        try {
            // A null name and peer id with connecting=true puts the listener into its connecting
            // state before the peer details arrive.
            if (ConnectionInfoTask.this.$connecting) {
                ConnectionInfoTask.this.this$0.listener.onConnectionStateChanged(null, null, true);
            }
            ClientSession.Listener listener = ConnectionInfoTask.this.this$0.listener;
            JSONObject data = ConnectionInfoTask.this.$data;
            // org.json getString throws JSONException rather than returning null, so a missing key
            // stops the task before the listener is called.
            String connectionId = data.getString("connectionId");
            Intrinsics.checkNotNullExpressionValue(connectionId, "data.getString(\"connectionId\")");
            String name = data.getString("name");
            Intrinsics.checkNotNullExpressionValue(name, "data.getString(\"name\")");
            String code = data.getString("code");
            Intrinsics.checkNotNullExpressionValue(code, "data.getString(\"code\")");
            listener.onPeerNameChanged(connectionId, name, code);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ConnectionInfoTask(boolean connecting, ClientSession clientSession, JSONObject jSONObject) {
        super(0);
        this.$connecting = connecting;
        this.this$0 = clientSession;
        this.$data = jSONObject;
    }

    /**
     * Rethrows any throwable, including the checked JSONException, without declaring it. The
     * return type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
