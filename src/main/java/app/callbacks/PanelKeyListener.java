/*
 * Lets the back key leave the controls panel's fullscreen mode before the dialog reacts.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.KeyEvent;

import app.media.PlayerControlsView;

public final class PanelKeyListener implements DialogInterface.OnKeyListener {
    public final PlayerControlsView panel;
    public PanelKeyListener(PlayerControlsView panel) {
        this.panel = panel;
    }
    @Override
    public final boolean onKey(android.content.DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        final PlayerControlsView panel = this.panel;
        boolean back = keyCode == 4;
        if (back) {
            int action = event.getAction();
            // Acts only on key release (ACTION_UP). Presses are not consumed.
            if (action == 1) {
                boolean fullscreen = panel.exitFullscreen();
                // Consumed only when fullscreen was actually exited. Otherwise false, so the
                // dialog handles back as usual.
                if (fullscreen) {
                    return true;
                }
            }
        }
        return false;
    }
}
