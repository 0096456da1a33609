/*
 * Main-thread task that shows the generic operation-failed error; ClientSession.pollEvents posts
 * it after event processing throws and a disconnect has been requested.
 */
package app.pairing;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OperationFailed extends Lambda implements Function0 {
    public OperationFailed(ClientSession receiver) {
        super(0);
        session = receiver;
    }

    public final ClientSession session;

    @Override
    public final Object invoke() {
        session.listener.showError(R.string.operation_failed);
        return Unit.INSTANCE;
    }
}
