/*
 * Immutable value pairing an audio track id with an optional display label. equals, hashCode and
 * toString all cover both fields, so two options with the same id but different labels are not
 * equal.
 */
package app.media;

import kotlin.jvm.internal.Intrinsics;

public final class AudioTrackOption {
    public final String id;
    public final String label;

    public AudioTrackOption(String id, String label) {
        // id must not be null, while label may be; hashCode counts a null label as 0.
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.label = label;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioTrackOption)) {
            return false;
        }
        AudioTrackOption audioTrackOption = (AudioTrackOption) obj;
        if (!Intrinsics.areEqual(this.id, audioTrackOption.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, audioTrackOption.label)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i = this.id.hashCode() * 31;
        return (this.label == null ? 0 : this.label.hashCode()) + i;
    }

    @Override
    public final String toString() {
        return "AudioTrackOption(id=" + this.id + ", label=" + this.label + ")";
    }
}
