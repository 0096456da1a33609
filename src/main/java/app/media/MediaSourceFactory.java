/*
 * ExoPlayer DataSource.Factory for one Playable. Kind 0 reads the item's RemoteFile directly
 * through FileSliceDataSource; any other kind uses ProgressiveSource.
 */
package app.media;

import com.google.android.exoplayer2.upstream.DataSource;

import kotlin.jvm.internal.Intrinsics;

public final class MediaSourceFactory implements DataSource.Factory {
    public final int kind;
    public final Playable item;

    public MediaSourceFactory(Playable playable, int i) {
        this.kind = i;
        this.item = playable;
    }

    @Override
    public final DataSource createDataSource() {
        switch (this.kind) {
            case 0:
                Playable item = this.item;
                Intrinsics.checkNotNullParameter(item, "$item");
                // Each call builds a new instance, so FileSliceDataSource's per-open stream and
                // byte count are never shared between readers.
                return new FileSliceDataSource(item.remoteFile);
            default:
                Playable info = this.item;
                Intrinsics.checkNotNullParameter(info, "$item");
                return new ProgressiveSource(info);
        }
    }
}
