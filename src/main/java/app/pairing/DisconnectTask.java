/*
 * Cleans up after a session ends. It first completes each queued entry's result callback with
 * false. It then tells the session listener that the connection state is cleared, passing the
 * reconnecting flag, and asks the transport, if any, to refresh its candidates. Finally it shows
 * one error chosen from the reason code, plus a second error when hasPending is set.
 */
package app.pairing;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.List;

public final class DisconnectTask extends Lambda implements Function0 {
    public final List<ClientSession.Pending> entries;
    public final ClientSession manager;
    public final boolean reconnecting;
    public final String reason;
    public final boolean hasPending;

    public DisconnectTask(List<ClientSession.Pending> entries, ClientSession manager, boolean reconnecting, String reason, boolean hasPending) {
        super(0);
        this.entries = entries;
        this.manager = manager;
        this.reconnecting = reconnecting;
        this.reason = reason;
        this.hasPending = hasPending;
    }

    @Override
    public Object invoke() {
        // Entries whose result is null are skipped, so only entries that registered a callback are
        // told the command failed.
        for (ClientSession.Pending entry : entries) {
            Function1<Boolean, Unit> callback;
            if ((callback = entry.result) != null) callback.invoke(false);
        }
        ClientSession manager = this.manager;
        manager.listener.onConnectionStateChanged(null, null, reconnecting);
        NsdPeerDiscovery transport;
        if ((transport = manager.transport) != null) transport.refreshCandidates();

        // A null or unrecognised reason keeps connection_failed. For example, "PAIRING_REJECTED"
        // selects pairing_rejected, while "pairing_rejected" falls through, because the string
        // switch is case-sensitive.
        int errorRes = R.string.connection_failed;
        String reason = this.reason;
        if (reason != null) {
            switch (reason) {
                case "PAIRING_TIMEOUT": errorRes = R.string.pairing_timeout; break;
                case "PAIRING_REJECTED": errorRes = R.string.pairing_rejected; break;
                case "CERTIFICATE_CHANGED": errorRes = R.string.certificate_changed; break;
                case "REPLACED_BY_NEW_CONNECTION": errorRes = R.string.connection_replaced; break;
                case "LOCAL_DISCONNECT": errorRes = R.string.disconnected; break;
            }
        }
        manager.listener.showError(errorRes);
        if (hasPending) manager.listener.showError(R.string.pending_failed);

        return Unit.INSTANCE;
    }
}
