/*
 * Filter stream over an HttpURLConnection's input whose close both closes the wrapped stream and
 * disconnects the connection.
 */
package app.media;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class HttpUrlInputStream extends FilterInputStream {
    public final HttpURLConnection connection;

    public HttpUrlInputStream(HttpURLConnection connection, InputStream input) {
        super(input);
        this.connection = connection;
    }

    @Override // java.io.InputStream, java.io.FilterInputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        try {
            super.close();
        } finally {
            this.connection.disconnect();
        }
    }
}
