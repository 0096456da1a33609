/*
 * Invoking this wrapper calls refreshStatus on its host and returns Unit, so a status refresh can
 * be handed around as a no-argument callback.
 */
package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Refreshes the host's status display.
 */
public final class RefreshAction extends Lambda implements Function0 {
    public final HostFragment activity;

    public RefreshAction(HostFragment activity) {
        super(0);
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        this.activity.refreshStatus();
        return Unit.INSTANCE;
    }
}
