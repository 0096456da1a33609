/*
 * Turns MediaPlayer errors for the owner's current player into an IllegalStateException carrying
 * both codes, then passes it to the owner's handleError.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final SystemPlayer owner;

    public ErrorListener(SystemPlayer systemPlayer) {
        this.owner = systemPlayer;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        if (systemPlayer.mediaPlayer != mediaPlayer) {
            return true;
        }
        if (systemPlayer.released) {
            return true;
        }
        systemPlayer.handleError(new IllegalStateException("MediaPlayer error " + i + "/" + i2));
        // Every path returns true, which marks the error as handled, so MediaPlayer does not go on
        // to call its completion listener.
        return true;
    }
}
