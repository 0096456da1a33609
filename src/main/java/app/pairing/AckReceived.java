/*
 * Main-thread task that ClientSession.handleControl posts once an ack matches a pending request.
 * It passes the ack's ok flag to the request's result callback, if one was given. For a refused
 * ack it then also shows the control-failed error, with the request's command as the argument.
 */
package app.pairing;

import com.selvivia.src.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AckReceived extends Lambda implements Function0 {
    public AckReceived(ClientSession.Pending pending, boolean ok, ClientSession clientSession) {
        super(0);
        this.pending = pending;
        this.ok = ok;
        this.session = clientSession;
    }

    public final ClientSession.Pending pending;
    public final boolean ok;
    public final ClientSession session;

    @Override
    public final Object invoke() {
        Function1<Boolean, Unit> result = this.pending.result;
        if (result != null) {
            result.invoke(this.ok);
        }
        ClientSession.Pending request = this.pending;
        boolean accepted = this.ok;
        if (!accepted) {
            this.session.listener.showError(R.string.control_failed, request.command);
        }
        return Unit.INSTANCE;
    }
}
