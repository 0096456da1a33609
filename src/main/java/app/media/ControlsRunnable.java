/*
 * Runs one of two delayed UI tasks for a PlayerControlsView, chosen by kind: kind 0 hides the
 * controls container and any other kind hides the volume text. The view's hideControlsTask field
 * holds a ControlsRunnable, which the touch and seek listeners cancel and post again.
 */
package app.media;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class ControlsRunnable implements Runnable {
    public final int kind;
    public final PlayerControlsView controlsView;

    public ControlsRunnable(PlayerControlsView playerControlsView, int i) {
        this.kind = i;
        this.controlsView = playerControlsView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PlayerControlsView playerControlsView;
        PlayerControlsView playerControlsView2;
        switch (this.kind) {
            case 0:
                // Hides the controls while playing, unless the user is interacting with them.
                playerControlsView2 = this.controlsView;
                Intrinsics.checkNotNullParameter(playerControlsView2, "this$0");
                // Any of these keeps the controls up: a seek-bar drag, a volume drag (keepVolume),
                // or an open dialog. In that case the task does nothing and must be posted again
                // to hide later.
                if (Intrinsics.areEqual(playerControlsView2.state.state, "playing") && !playerControlsView2.seeking && !playerControlsView2.keepVolume && playerControlsView2.dialog == null) {
                    View view = playerControlsView2.controlsContainer;
                    boolean hasFocus = view.hasFocus();
                    view.setVisibility(8);
                    // When the hidden container held focus, focus moves to the view itself so it
                    // does not stay inside a container that is now GONE (8).
                    if (hasFocus) {
                        playerControlsView2.requestFocus();
                        return;
                    }
                    return;
                }
                return;
            default:
                playerControlsView = this.controlsView;
                Intrinsics.checkNotNullParameter(playerControlsView, "this$0");
                playerControlsView.volumeText.setVisibility(8);
                return;
        }
    }
}
