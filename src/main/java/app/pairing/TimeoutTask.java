/*
 * Runs when a pending command times out. It reports control_timeout with the entry's command
 * through the session listener. Only after that does it complete the entry's result callback with
 * false, and only if the entry has a callback.
 */
package app.pairing;

import com.selvivia.src.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class TimeoutTask extends Lambda implements Function0 {
    public final ClientSession manager;
    public final ClientSession.Pending entry;

    public TimeoutTask(ClientSession manager, ClientSession.Pending entry) {
        super(0);
        this.manager = manager;
        this.entry = entry;
    }

    @Override
    public Object invoke() {
        ClientSession.Listener listener = this.manager.listener;
        ClientSession.Pending entry = this.entry;
        listener.showError(R.string.control_timeout, entry.command);
        Function1<Boolean, Unit> callback = entry.result;
        if (callback != null) callback.invoke(false);
        return Unit.INSTANCE;
    }
}
