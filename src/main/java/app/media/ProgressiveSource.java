package app.media;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reads a pinned-HTTPS item (PinnedConnections) as a byte range: each open() sends one request for
 * the spec's position and length. Only one range is open at a time.
 */
public final class ProgressiveSource extends BaseDataSource {
    public final Playable item;
    public InputStream inputStream;
    public Uri uri;
    public long bytesRemaining;

    public ProgressiveSource(Playable playable) {
        super(true);
        Intrinsics.checkNotNullParameter(playable, "item");
        this.item = playable;
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        Intrinsics.checkNotNullParameter(dataSpec, "spec");
        transferInitializing(dataSpec);
        // The length is passed as a byte count; -1 leaves the range open-ended.
        HttpsURLConnection connection = PinnedConnections.INSTANCE.open(this.item, dataSpec.position, dataSpec.length);
        this.inputStream = new HttpsInputStream(connection, connection.getInputStream());
        this.uri = dataSpec.uri;
        // A 206 reports the length of the range, so with an open-ended range the server's length
        // is what remains; without one the length stays unknown.
        long contentLength = connection.getContentLengthLong();
        this.bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength >= 0 ? contentLength : C.LENGTH_UNSET;
        transferStarted(dataSpec);
        return this.bytesRemaining;
    }

    @Override
    public final void close() throws IOException {
        InputStream inputStream = this.inputStream;
        if (inputStream == null) {
            return;
        }
        this.inputStream = null;
        this.uri = null;
        try {
            // Closing the stream also disconnects the connection.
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
        if (i2 == 0) {
            return 0;
        }
        if (this.bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        InputStream inputStream = this.inputStream;
        Intrinsics.checkNotNull(inputStream);
        int toRead = this.bytesRemaining == C.LENGTH_UNSET ? i2 : (int) Math.min(this.bytesRemaining, i2);
        int read = inputStream.read(bArr, i, toRead);
        if (read < 0) {
            return C.RESULT_END_OF_INPUT;
        }
        if (this.bytesRemaining != C.LENGTH_UNSET) {
            this.bytesRemaining -= (long) read;
        }
        bytesTransferred(read);
        return read;
    }
}
