/*
 * Cleans up when one of two dialogs closes, with the roles of target, payload and extra fixed by
 * kind. Kind 0 closes a media preview: it leaves fullscreen, releases the player and clears the
 * activity's preview player. Any other kind keeps the exchange dialog's typed text as a draft.
 * ClickAction removes this listener before dismissing after a submit, so a sent text is not saved
 * here.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import app.media.Player;
import app.media.PlayerControlsView;

import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.FileExchangeActivity;

public final class DismissAction implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object extra;
    public final Object payload;
    public final KeyEvent.Callback target;
    public DismissAction(KeyEvent.Callback target, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }
    @Override
    public final void onDismiss(android.content.DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0: {
                final PlayerControlsView panel = (PlayerControlsView) this.target;
                final Player player = (Player) this.payload;
                final AlbumPickerActivity activity = (AlbumPickerActivity) this.extra;
                // Fullscreen is left before the player is released.
                panel.exitFullscreen();
                player.release();
                // Cleared only if it still holds this player, so a newer preview player is kept.
                if (activity.previewPlayer == player) 
                activity.previewPlayer = null;
                break;
            }
            default: {
                final FileExchangeActivity activity = (FileExchangeActivity) this.target;
                final EditText input = (EditText) this.payload;
                final AlertDialog dialog = (AlertDialog) this.extra;
                // The draft is saved on every dismissal that reaches here, including cancel or
                // back.
                activity.textDraft = input.getText().toString();
                // Cleared only if the activity still points at this dialog, so a newer dialog is
                // kept.
                if (activity.pairingDialog == dialog) 
                activity.pairingDialog = null;
                break;
            }
        }
        return;
    }
}
