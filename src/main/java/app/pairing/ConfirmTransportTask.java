/*
 * Worker task that answers a pending transport connection. It sends a transport.confirm call with
 * the connection id and an accept flag through the owning session. Any throwable, including
 * checked ones from JSON building or the call, is rethrown unchanged.
 */
package app.pairing;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ConfirmTransportTask
extends Lambda implements Function0 {
    public final ClientSession owner;
    public final String connectionId;
    public final boolean accept;

    public ConfirmTransportTask(ClientSession rpConnection, String string, boolean bl) {
        super(0);
        this.owner = rpConnection;
        this.connectionId = string;
        this.accept = bl;
    }

    @Override
    public final Object invoke() {
        try {
            ClientSession rpConnection = this.owner;
            String string = this.connectionId;
            boolean bl = this.accept;
            // With id abc and accept false, the payload is {"connectionId":"abc","accept":false}.
            JSONObject jSONObject = new JSONObject().put("connectionId", string).put("accept", bl);
            Intrinsics.checkNotNullExpressionValue(jSONObject, "JSONObject().put(\"connec\u2026id).put(\"accept\", accept)");
            rpConnection.call("transport.confirm", jSONObject);
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            // sneakyThrow never returns; writing it as a throw only satisfies Java's
            // definite-return rules.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
