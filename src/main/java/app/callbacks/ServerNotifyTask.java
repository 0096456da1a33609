/*
 * Handler-thread callback for FileRegistrationTask events, which acts only if the session is still
 * open and on the same generation.
 */
package app.callbacks;

import com.selvivia.src.R;

import kotlin.jvm.internal.Intrinsics;

public final class ServerNotifyTask implements Runnable {
    /**
     * 0 reschedules the session timeout. Any other value shows "operation failed" and resets the
     * session.
     */
    public final int kind;
    public final FileExchangeSession owner;
    public final int generation;

    public ServerNotifyTask(FileExchangeSession owner, int generation, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.generation = generation;
    }

    @Override public void run() {
        FileExchangeSession owner = this.owner;
        int generation = this.generation;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(owner, "$this_run");
                if (!owner.closed && owner.generation == generation) owner.scheduleTimeout();
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(owner, "this$0");
                if (!owner.closed && owner.generation == generation) {
                    owner.listener.showToast(R.string.operation_failed);
                    owner.reset();
                }
                return;
            }
        }
    }
}
