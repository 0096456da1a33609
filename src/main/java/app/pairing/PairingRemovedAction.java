/*
 * Main-thread step posted after a peer is forgotten. It shows the pairing_removed string through
 * the session listener's showError, using the call without format arguments.
 */
package app.pairing;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Shows a message after pairing is removed.
 */
public final class PairingRemovedAction extends Lambda implements Function0 {
    public final ClientSession owner;

    public PairingRemovedAction(ClientSession session) {
        super(0);
        this.owner = session;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.owner.listener.showError(R.string.pairing_removed);
        return Unit.INSTANCE;
    }
}
