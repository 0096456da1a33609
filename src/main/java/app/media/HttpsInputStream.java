/*
 * Same close behaviour for HTTPS: closing this stream also disconnects the HttpsURLConnection that
 * produced the input.
 */
package app.media;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsInputStream extends FilterInputStream {
    public final HttpsURLConnection connection;

    public HttpsInputStream(HttpsURLConnection connection, InputStream input) {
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
