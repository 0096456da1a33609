/*
 * Maps MediaPlayer info events onto the owning SystemPlayer. A not-seekable notice clears
 * canStart, and buffering start and end toggle buffering and recompute the published state.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class InfoListener implements MediaPlayer.OnInfoListener {
    public final SystemPlayer owner;

    public InfoListener(SystemPlayer systemPlayer) {
        this.owner = systemPlayer;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
        SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        // 801 is MEDIA_INFO_NOT_SEEKABLE; it is applied even before the player is prepared.
        if (systemPlayer.mediaPlayer == mediaPlayer && i == 801) {
            this.owner.canStart = false;
        }
        if (this.owner.mediaPlayer == mediaPlayer && this.owner.prepared) {
            // Error, stopped and ended states are left alone, so buffering notices cannot revive
            // them.
            if (CollectionsKt.listOf(new String[]{"error", "stopped", "ended"}).contains(this.owner.state)) {
                return true;
            }
            if (i == 701) {
                this.owner.buffering = true;
            }
            if (i == 702) {
                this.owner.buffering = false;
            }
            // Example: an audible player that gets 701 (buffering start) becomes "loading", then
            // "playing" after 702; an inaudible one stays "paused".
            this.owner.state = !this.owner.audible ? "paused" : this.owner.buffering ? "loading" : "playing";
            this.owner.publishState();
        }
        return true;
    }
}
