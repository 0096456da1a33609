/*
 * Applies MediaPlayer video size reports to the owning SystemPlayer. It stores the aspect ratio,
 * passes width, the item's MIME type and height to the frame clock, and re-fits the view.
 */
package app.media;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final SystemPlayer owner;
    public final Playable item;

    public VideoSizeListener(SystemPlayer systemPlayer, Playable playable) {
        this.owner = systemPlayer;
        this.item = playable;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i2) {
        SystemPlayer systemPlayer = this.owner;
        Intrinsics.checkNotNullParameter(systemPlayer, "this$0");
        Playable playable = this.item;
        Intrinsics.checkNotNullParameter(playable, "$current");
        // Stale players and non-positive sizes, such as 0x0 when there is no video, are ignored;
        // this also avoids dividing by zero. Example: 1920x1080 stores about 1.78.
        if (this.owner.mediaPlayer != mediaPlayer || i <= 0 || i2 <= 0) {
            return;
        }
        this.owner.aspectRatio = ((float) i) / ((float) i2);
        this.owner.frameClock.setVideoSize(i, playable.mime, i2);
        this.owner.applyAspectRatio();
    }
}
