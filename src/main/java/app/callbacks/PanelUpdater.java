/*
 * Receives playback updates for the main activity and forwards them to its controls panel through
 * setState.
 */
package app.callbacks;

import com.selvivia.src.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.media.Playback;
import app.media.PlayerControlsView;

public final class PanelUpdater extends Lambda implements Function1 {

    @Override
    public final Object invoke(Object obj) {
        final Playback playback = (Playback)obj;

        PlayerControlsView panel;
        Intrinsics.checkNotNullParameter(playback, "it");
        // A "stopped" update always reaches the panel, and every update does while playback is
        // inactive. Any other update during active playback is dropped.
        if (activity.playbackActive && !Intrinsics.areEqual(playback.state, "stopped")) {
            return Unit.INSTANCE;
        }
        // If the panel is not set yet, this throws UninitializedPropertyAccessException instead of
        // skipping the update.
        if ((panel = activity.panel) == null) {
            Intrinsics.throwUninitializedPropertyAccessException("panel");
            throw null;
        }
        panel.setState(playback);
        return Unit.INSTANCE;
    }

    public final MainActivity activity;

    public PanelUpdater(MainActivity val) {
        super(1);
        this.activity = val;
    }
}
