/*
 * When playback completes, marks the owning SystemPlayer as ended and not audible, gives up audio
 * focus and publishes the new state.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final SystemPlayer owner;

    public CompletionListener(SystemPlayer systemPlayer) {
        this.owner = systemPlayer;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        // Stale players and a released owner are ignored, so a late completion cannot overwrite a
        // newer session's state.
        if (systemPlayer.mediaPlayer != mediaPlayer) {
            return;
        }
        if (systemPlayer.released) {
            return;
        }
        systemPlayer.state = "ended";
        systemPlayer.audible = false;
        systemPlayer.abandonAudioFocus();
        systemPlayer.publishState();
    }
}
