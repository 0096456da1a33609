/*
 * ExoPlayer data source that streams a RemoteFile from the requested offset and stops at the
 * file's end or at the requested length, whichever comes first. open must precede read, and close
 * resets the source so it can be opened again.
 */
package app.media;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import app.storage.remote.RemoteFile;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public final class FileSliceDataSource extends BaseDataSource {
    public final RemoteFile file;
    public InputStream inputStream;
    public Uri uri;
    public long bytesRemaining;

    public FileSliceDataSource(RemoteFile rf) {
        super(true);
        Intrinsics.checkNotNullParameter(rf, "file");
        this.file = rf;
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        Intrinsics.checkNotNullParameter(dataSpec, "spec");
        transferInitializing(dataSpec);
        this.inputStream = this.file.openStream(dataSpec.position);
        this.uri = dataSpec.uri;
        // Example: a 1000-byte file opened at position 400 gives 600, or 100 when the spec asks
        // for 100 bytes; a length of -1 means unset and keeps the file-end limit.
        this.bytesRemaining = this.file.size - dataSpec.position;
        if (dataSpec.length != -1L) {
            this.bytesRemaining = Math.min(this.bytesRemaining, dataSpec.length);
        }
        transferStarted(dataSpec);
        return this.bytesRemaining;
    }

    @Override
    public final void close() throws IOException {
        InputStream inputStream = this.inputStream;
        if (inputStream == null) {
            return;
        }
        // The fields are cleared before the stream is closed, so a second close returns early.
        // transferEnded still runs if the stream's close throws.
        this.inputStream = null;
        this.uri = null;
        try {
            inputStream.close();
        } finally {
            transferEnded();
        }
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        Intrinsics.checkNotNullParameter(bArr, "buffer");
        // A zero-length request returns 0 before the end check; -1 signals the end once the byte
        // budget is spent.
        if (i2 == 0) {
            return 0;
        }
        if (this.bytesRemaining == 0) {
            return -1;
        }
        InputStream inputStream = this.inputStream;
        Intrinsics.checkNotNull(inputStream);
        // Never asks for more than the remaining budget; the int cast cannot overflow because the
        // value is at most i2.
        int read = inputStream.read(bArr, i, (int) Math.min(this.bytesRemaining, i2));
        if (read > 0) {
            this.bytesRemaining -= (long) read;
            bytesTransferred(read);
        }
        return read;
    }
}
