/*
 * Turns seek-bar input into SEEK commands with a positionMs payload, sent through the controls
 * view's onCommand. While the thumb is being dragged, seeking is true and per-step changes send
 * nothing; the drag ends with one SEEK for the final position. User changes outside a drag, such
 * as key presses, send a SEEK on every step.
 */
package app.media;

import android.widget.SeekBar;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final PlayerControlsView controlsView;

    public SeekBarListener(PlayerControlsView playerControlsView) {
        this.controlsView = playerControlsView;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        try {
            Intrinsics.checkNotNullParameter(seekBar, "bar");
            if (z) {
                PlayerControlsView playerControlsView = this.controlsView;
                if (!playerControlsView.seeking) {
                    Function2<String, JSONObject, Unit> onCommand = playerControlsView.getOnCommand();
                    // Progress is read as thousandths of the duration: a duration of 240000 ms at
                    // progress 250 gives positionMs 60000.
                    JSONObject put = new JSONObject().put("positionMs", (playerControlsView.state.duration * i) / 1000);
                    Intrinsics.checkNotNullExpressionValue(put, "JSONObject().put(\"positi…ration * progress / 1000)");
                    onCommand.invoke("SEEK", put);
                    playerControlsView.showControls();
                }
            }
        } catch (Throwable throwable) {
            // JSONObject.put declares the checked JSONException; it is rethrown as it is.
            throw sneakyThrow(throwable);
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "bar");
        PlayerControlsView playerControlsView = this.controlsView;
        // The hide task is cancelled so the controls stay visible for the whole drag;
        // ControlsRunnable also checks seeking before hiding.
        playerControlsView.seeking = true;
        playerControlsView.removeCallbacks(playerControlsView.hideControlsTask);
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        try {
            Intrinsics.checkNotNullParameter(seekBar, "bar");
            PlayerControlsView playerControlsView = this.controlsView;
            // seeking is cleared first, so that later non-drag changes send SEEK again and the
            // hide task may hide the controls.
            playerControlsView.seeking = false;
            Function2<String, JSONObject, Unit> onCommand = playerControlsView.getOnCommand();
            JSONObject put = new JSONObject().put("positionMs", (playerControlsView.state.duration * seekBar.getProgress()) / 1000);
            Intrinsics.checkNotNullExpressionValue(put, "JSONObject().put(\"positi…on * bar.progress / 1000)");
            onCommand.invoke("SEEK", put);
            playerControlsView.showControls();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
