/*
 * Zero-argument Kotlin callback that, when invoked, makes the owning ClientSession's listener show
 * the operation_failed message and then returns Unit.
 */
package app.pairing;

import com.selvivia.src.R;

public final class OperationFailedNotifier extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final ClientSession owner;

    public OperationFailedNotifier(ClientSession rpConnection) {
        super(0);
        this.owner = rpConnection;
    }

    @Override
    public final Object invoke() {
        this.owner.listener.showError(R.string.operation_failed);
        return kotlin.Unit.INSTANCE;
    }
}
