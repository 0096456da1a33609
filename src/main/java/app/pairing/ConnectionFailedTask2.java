/*
 * No-argument callback that reports a failed connection to the session's listener as the
 * connection_failed message and returns Unit.
 */
package app.pairing;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ConnectionFailedTask2 extends Lambda implements Function0 {
    public final ClientSession this$0;

    @Override
    public final Object invoke() {
        // With PairingEventHandler as the listener, this id also clears busy and redraws the
        // device list before the toast.
        this.this$0.listener.showError(R.string.connection_failed);
        return Unit.INSTANCE;
    }

    public ConnectionFailedTask2(ClientSession clientSession) {
        super(0);
        this.this$0 = clientSession;
    }
}
