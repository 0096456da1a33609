/*
 * Task run when a connection is acknowledged. It stores the acknowledgement, reports the named
 * peer as connected, and shows the connection_success message through the listener. Errors are
 * rethrown unchecked.
 */
package app.pairing;

import org.json.JSONObject;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PairingSuccessTask extends Lambda implements Function0 {
    public final ClientSession this$0;
    public final JSONObject $data;

    @Override
    public final Object invoke() {
        try {
            ClientSession clientSession = PairingSuccessTask.this.this$0;
            JSONObject data = PairingSuccessTask.this.$data;
            Intrinsics.checkNotNullExpressionValue(data, "data");
            // onAck runs first, so the stored data the file handlers read is in place before the
            // connected state is announced.
            clientSession.listener.onAck(data);
            // A missing name or peerId throws here, after onAck has already stored the data.
            String string = data.getString("name");
            String peerId = data.getString("peerId");
            ClientSession.Listener listener = clientSession.listener;
            // connecting=false together with a non-null name is what marks the link as
            // established.
            listener.onConnectionStateChanged(string, peerId, false);
            // connection_success is not one of the failure ids that PairingEventHandler.showError
            // checks, so it only shows a toast.
            listener.showError(R.string.connection_success);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public PairingSuccessTask(ClientSession clientSession, JSONObject jSONObject) {
        super(0);
        this.this$0 = clientSession;
        this.$data = jSONObject;
    }

    /**
     * Rethrows any throwable, including checked JSON errors, without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
