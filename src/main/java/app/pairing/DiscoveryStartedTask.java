/*
 * Announces that peer discovery is running and picks the message by role. Role src shows
 * discovery_started, and any other role, such as dst, shows receiver_started. The message goes
 * through the listener's showError with no format arguments.
 */
package app.pairing;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class DiscoveryStartedTask
extends Lambda implements Function0 {
    public final ClientSession owner;

    public DiscoveryStartedTask(ClientSession rpConnection) {
        super(0);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke() {
        ClientSession rpConnection = this.owner;
        ClientSession.Listener listener = rpConnection.listener;
        int n = Intrinsics.areEqual(rpConnection.role, "src") ? R.string.discovery_started : R.string.receiver_started;
        listener.showError(n, new String[0]);
        return Unit.INSTANCE;
    }
}
