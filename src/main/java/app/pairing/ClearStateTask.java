package app.pairing;

import j4.Unit;
import t4.Function0;
import u4.Lambda;

/**
 * Closes any pending pairing prompt; connection state is not changed here.
 */
public final class ClearStateTask extends Lambda implements Function0 {
    public final ClientSession this$0;

    @Override
    public final Object invoke() {
        this.this$0.listener.onDisconnected();
        return Unit.INSTANCE;
    }

    public ClearStateTask(ClientSession clientSession) {
        super(0);
        this.this$0 = clientSession;
    }
}
