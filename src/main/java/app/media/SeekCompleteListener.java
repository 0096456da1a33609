/*
 * Publishes player state when a seek finishes, but only if the reporting MediaPlayer is still the
 * SystemPlayer's current one, so a callback from a replaced player has no effect.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final SystemPlayer owner;

    @Override // android.media.MediaPlayer.OnSeekCompleteListener
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        if (systemPlayer.mediaPlayer == mediaPlayer) {
            systemPlayer.publishState();
        }
    }

    public SeekCompleteListener(SystemPlayer systemPlayer) {
        this.owner = systemPlayer;
    }
}
