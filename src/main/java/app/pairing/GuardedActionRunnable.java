/*
 * Runnable wrapper that runs a session action only while the session is still open. Mode 0 runs
 * the action and lets any exception propagate. Every other mode catches Exception and posts an
 * OperationFailedNotifier to the main thread instead.
 */
package app.pairing;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class GuardedActionRunnable implements Runnable {
    public final int mode;
    public final ClientSession owner;
    public final Function0 action;

    public GuardedActionRunnable(ClientSession rpConnection, Function0 function0, int mode) {
        this.mode = mode;
        this.owner = rpConnection;
        this.action = function0;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ClientSession rpConnection = this.owner;
                Function0 function0 = this.action;
                Intrinsics.checkNotNullParameter(rpConnection, "this$0");
                Intrinsics.checkNotNullParameter(function0, "$action");
                // closed is read when the runnable executes, not when it was queued, so work
                // queued before a close is skipped.
                if (rpConnection.closed) return;
                function0.invoke();
                return;
            }
            default: {
                ClientSession rpConnection = this.owner;
                Function0 function0 = this.action;
                Intrinsics.checkNotNullParameter(rpConnection, "this$0");
                Intrinsics.checkNotNullParameter(function0, "$action");
                if (rpConnection.closed) return;
                try {
                    // Checked exceptions rethrown by the tasks are caught here as Exception, while
                    // Errors still propagate.
                    function0.invoke();
                } catch (Exception exception) {
                    rpConnection.postToMain(new OperationFailedNotifier(rpConnection));
                }
                return;
            }
        }
    }
}
