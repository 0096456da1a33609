/*
 * Finishes SystemPlayer preparation. It records readiness, duration and the selected audio track,
 * applies any seek requested before preparation, then either starts playback or publishes a paused
 * state, depending on audible.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final SystemPlayer owner;

    public PreparedListener(SystemPlayer systemPlayer) {
        this.owner = systemPlayer;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        final SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        if (systemPlayer.mediaPlayer != mediaPlayer || systemPlayer.released) {
            return;
        }
        systemPlayer.prepared = true;
        systemPlayer.ready = true;
        systemPlayer.buffering = false;
        long duration = (long) mediaPlayer.getDuration();
        // A negative duration, such as -1 when MediaPlayer has none, is stored as 0.
        if (duration < 0) {
            duration = 0;
        }
        systemPlayer.durationMs = duration;
        Object trackInfo;
        try {
            // 2 is MediaPlayer's audio track type. A throw here, like a negative index, leaves
            // selectedTrackIndex null.
            trackInfo = mediaPlayer.getSelectedTrack(2);
        } catch (Throwable th) {
            trackInfo = new Result.Failure(th);
        }
        Integer num = (Integer) (trackInfo instanceof Result.Failure ? null : trackInfo);
        systemPlayer.selectedTrackIndex = (num == null || !(num.intValue() >= 0)) ? null : num;
        Long l = systemPlayer.pendingSeekMs;
        if (l != null) {
            systemPlayer.seekTo(l.longValue());
        }
        // Cleared even when already null, so a later preparation cannot replay an old seek.
        systemPlayer.pendingSeekMs = null;
        if (systemPlayer.audible) {
            systemPlayer.startPlayback();
        } else {
            systemPlayer.state = "paused";
            systemPlayer.publishState();
        }
    }
}
