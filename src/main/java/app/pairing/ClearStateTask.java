/*
 * Kotlin-style no-argument callback that tells the session's listener the connection has ended and
 * returns Unit.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ClearStateTask extends Lambda implements Function0 {
    public final ClientSession this$0;

    @Override
    public final Object invoke() {
        this.this$0.listener.onDisconnected();
        return Unit.INSTANCE;
    }

    public ClearStateTask(ClientSession clientSession) {
        // Arity 0 marks this as a function taking no arguments.
        super(0);
        this.this$0 = clientSession;
    }
}
