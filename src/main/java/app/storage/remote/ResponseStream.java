/*
 * Wraps an HTTP response body stream so that closing it closes the OkHttp Response it came from;
 * reads go straight to the wrapped stream.
 */
package app.storage.remote;

import java.io.FilterInputStream;
import java.io.InputStream;

import okhttp3.Response;

public final class ResponseStream extends FilterInputStream {
    public final Response response;

    public ResponseStream(InputStream inputStream, Response response) {
        super(inputStream);
        this.response = response;
    }

    // Closing the stream releases the whole HTTP response.
    @Override
    public final void close() {
        this.response.close();
    }
}
