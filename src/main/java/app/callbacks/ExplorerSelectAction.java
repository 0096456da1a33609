package app.callbacks;

import app.media.Playback;
import app.media.PlayerControlsView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Passes every playback update of the preview player to its controls.
 */
public final class ExplorerSelectAction extends Lambda<Unit> implements Function1<Playback, Unit> {
    public final PlayerControlsView controls;

    public ExplorerSelectAction(PlayerControlsView controls) {
        super(1);
        this.controls = controls;
    }

    @Override
    public final Unit invoke(Playback playback) {
        this.controls.setState(playback);
        return Unit.INSTANCE;
    }
}
