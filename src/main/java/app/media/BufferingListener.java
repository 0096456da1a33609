/*
 * Forwards MediaPlayer buffering progress into the owning SystemPlayer as a percentage.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.ranges.RangesKt;

import kotlin.jvm.internal.Intrinsics;

public final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    public final SystemPlayer owner;

    public BufferingListener(SystemPlayer systemPlayer) {
        this.owner = systemPlayer;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        // Callbacks from a MediaPlayer the owner no longer holds are ignored.
        if (this.owner.mediaPlayer != mediaPlayer) {
            return;
        }
        // Clamped, so a report of 130 is stored as 100 and -5 as 0.
        this.owner.bufferPercent = RangesKt.coerceIn(i, 0, 100);
    }
}
