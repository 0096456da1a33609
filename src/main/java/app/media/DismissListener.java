/*
 * Handles a dialog being dismissed in one of two ways, chosen by kind. Kind 0 clears the controls
 * view's dialog and shows the controls again; any other kind sets a shared AtomicBoolean, so
 * whoever holds the same flag sees the cancellation.
 */
package app.media;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                PlayerControlsView playerControlsView = (PlayerControlsView) this.target;
                Intrinsics.checkNotNullParameter(playerControlsView, "this$0");
                // dialog must be null before showControls, because the hide task leaves the
                // controls up while a dialog is set.
                playerControlsView.dialog = null;
                playerControlsView.showControls();
                return;
            default:
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                Intrinsics.checkNotNullParameter(atomicBoolean, "$cancelled");
                atomicBoolean.set(true);
                return;
        }
    }
}
