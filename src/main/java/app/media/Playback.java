/*
 * Immutable snapshot of playback status: an id and a state string; position, duration and the
 * buffered amount as longs; a volume; and whether seeking is allowed. Value equality compares all
 * seven fields, and hashCode is built from the same fields.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;

public final class Playback {
    public final long buffered;
    public final long duration;
    public final String playbackId;
    public final long position;
    public final boolean seekable;
    public final String state;
    public final float volume;

    /**
     * Five-argument form for when buffering and seekability are unknown: buffered is 0 and
     * seekable is false.
     */
    public Playback(String str, String str2, long j, long j2, float f) {
        this(str, str2, j, j2, f, 0L, false);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Playback)) {
            return false;
        }
        Playback playback = (Playback) obj;
        // Float.compare treats NaN as equal to NaN and keeps 0.0f and -0.0f distinct, unlike ==.
        // floatToIntBits in hashCode agrees with this.
        return Intrinsics.areEqual(this.playbackId, playback.playbackId) && Intrinsics.areEqual(this.state, playback.state) && this.position == playback.position && this.duration == playback.duration && Float.compare(this.volume, playback.volume) == 0 && this.buffered == playback.buffered && this.seekable == playback.seekable;
    }

    public final int hashCode() {
        int combine = ((this.playbackId.hashCode() * 31) + this.state.hashCode()) * 31;
        long j = this.position;
        int i = (combine + ((int) (j ^ (j >>> 32)))) * 31;
        long j2 = this.duration;
        int floatToIntBits = (Float.floatToIntBits(this.volume) + ((i + ((int) (j2 ^ (j2 >>> 32)))) * 31)) * 31;
        long j3 = this.buffered;
        int i2 = (floatToIntBits + ((int) (j3 ^ (j3 >>> 32)))) * 31;
        boolean z = this.seekable;
        // seekable contributes 1 to the hash when true and 0 otherwise.
        int i3 = 1;
        if (!z) {
            i3 = z ? 1 : 0;
        }
        return i2 + i3;
    }

    public final String toString() {
        return "Playback(id=" + this.playbackId + ", state=" + this.state + ", position=" + this.position + ", duration=" + this.duration + ", volume=" + this.volume + ", buffered=" + this.buffered + ", seekable=" + this.seekable + ")";
    }

    public Playback(String str, String str2, long j, long j2, float f, long j3, boolean z) {
        Intrinsics.checkNotNullParameter(str, "id");
        Intrinsics.checkNotNullParameter(str2, "state");
        this.playbackId = str;
        this.state = str2;
        this.position = j;
        this.duration = j2;
        this.volume = f;
        this.buffered = j3;
        this.seekable = z;
    }
}
