package app.pairing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Loads the paired peers on the session worker and hands them to the paired-devices dialog.
 */
public final class ReconnectAction extends Lambda implements Function0 {
    public final HostFragment activity;

    public ReconnectAction(HostFragment activity) {
        super(0);
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        HostFragment activity = this.activity;
        ClientSession session = activity.session;
        // With no session nothing happens and no dialog is created. The dialog is handed to
        // LoadPeersTask, which runs on the session worker.
        if (session != null) {
            PairedDevicesDialog dialog = new PairedDevicesDialog(activity);

            session.executeOnWorker(new LoadPeersTask(session, dialog));
        }
        return Unit.INSTANCE;
    }
}
