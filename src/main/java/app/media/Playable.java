/*
 * Immutable description of one media item to play: its id, URL and MIME type, an image display
 * time, a fingerprint and a host, three behaviour flags, and an optional RemoteFile. Equality and
 * hashing cover all ten fields, so two instances are equal exactly when every field matches.
 * withRemoteFile builds a copy that differs only in its RemoteFile. Other classes read individual
 * fields; for example, AudioFocusListener checks audioFocus and PlayableHostnameVerifier takes the
 * host from url.
 */
package app.media;

import app.storage.remote.RemoteFile;
import kotlin.jvm.internal.Intrinsics;

public final class Playable {
    public final boolean audioFocus;
    public final boolean detectHttpType;
    public final boolean externalMedia;
    public final String fingerprint;
    public final String host;
    public final String mediaId;
    public final String mime;
    public final RemoteFile remoteFile;
    public final String url;
    public final long imageDurationMs;

    /**
     * Short form for a plain item: fingerprint and host become empty strings, all three flags are
     * false, and remoteFile is null.
     */
    public Playable(String str, String str2, String str3, long j) {
        this(str, str2, str3, j, "", "", false, false, false, null);
    }

    /**
     * Copies every field of playable and swaps in remoteFile, which may be null; the original
     * instance is left unchanged.
     */
    public static Playable withRemoteFile(Playable playable, RemoteFile remoteFile) {
        Intrinsics.checkNotNullParameter(playable.mediaId, "id");
        Intrinsics.checkNotNullParameter(playable.url, "url");
        Intrinsics.checkNotNullParameter(playable.mime, "mime");
        Intrinsics.checkNotNullParameter(playable.fingerprint, "fingerprint");
        Intrinsics.checkNotNullParameter(playable.host, "host");
        return new Playable(playable.mediaId, playable.url, playable.mime, playable.imageDurationMs, playable.fingerprint, playable.host, playable.externalMedia, playable.audioFocus, playable.detectHttpType, remoteFile);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Playable)) {
            return false;
        }
        Playable playable = (Playable) obj;
        // areEqual is null-safe, which matters for remoteFile, the only field allowed to be null.
        return Intrinsics.areEqual(this.mediaId, playable.mediaId) && Intrinsics.areEqual(this.url, playable.url) && Intrinsics.areEqual(this.mime, playable.mime) && this.imageDurationMs == playable.imageDurationMs && Intrinsics.areEqual(this.fingerprint, playable.fingerprint) && Intrinsics.areEqual(this.host, playable.host) && this.externalMedia == playable.externalMedia && this.audioFocus == playable.audioFocus && this.detectHttpType == playable.detectHttpType && Intrinsics.areEqual(this.remoteFile, playable.remoteFile);
    }

    public final int hashCode() {
        int hashCode = this.mediaId.hashCode() * 31;
        int combine = (((hashCode + this.url.hashCode()) * 31) + this.mime.hashCode()) * 31;
        long j = this.imageDurationMs;
        // Longs are folded to an int by XORing the high and low halves; imageDurationMs 5000 has a
        // zero high half, so it contributes 5000.
        int combine2 = (((((combine + ((int) (j ^ (j >>> 32)))) * 31) + this.fingerprint.hashCode()) * 31) + this.host.hashCode()) * 31;
        boolean z = this.externalMedia;
        // Each boolean contributes 1 for true and 0 for false, matching equals field for field.
        int i = combine2 + (z ? 1 : z ? 1 : 0);
        boolean z2 = this.audioFocus;
        int i2 = (i * 31) + (z2 ? 1 : z2 ? 1 : 0);
        boolean z3 = this.detectHttpType;
        int i3 = (((i2 * 31) + (z3 ? 1 : z3 ? 1 : 0)) * 31) + 0;
        RemoteFile remoteFile = this.remoteFile;
        // A null remoteFile adds 0, which keeps hashing consistent with equals for items without
        // one.
        return i3 + (remoteFile == null ? 0 : remoteFile.hashCode());
    }

    public final String toString() {
        return "Playable(id=" + this.mediaId + ", url=" + this.url + ", mime=" + this.mime + ", imageDurationMs=" + this.imageDurationMs + ", fingerprint=" + this.fingerprint + ", host=" + this.host + ", externalMedia=" + this.externalMedia + ", audioFocus=" + this.audioFocus + ", detectHttpType=" + this.detectHttpType + ", remoteFile=" + this.remoteFile + ")";
    }

    /**
     * Only the five strings are null-checked; remoteFile may be null, and the long and the flags
     * are taken as given.
     */
    public Playable(String str, String str2, String str3, long j, String str4, String str5, boolean z, boolean z2, boolean z3, RemoteFile remoteFile) {
        Intrinsics.checkNotNullParameter(str, "id");
        Intrinsics.checkNotNullParameter(str2, "url");
        Intrinsics.checkNotNullParameter(str3, "mime");
        Intrinsics.checkNotNullParameter(str4, "fingerprint");
        Intrinsics.checkNotNullParameter(str5, "host");
        this.mediaId = str;
        this.url = str2;
        this.mime = str3;
        this.imageDurationMs = j;
        this.fingerprint = str4;
        this.host = str5;
        this.externalMedia = z;
        this.audioFocus = z2;
        this.detectHttpType = z3;
        this.remoteFile = remoteFile;
    }
}
