package app.storage.remote;

import java.io.FilterInputStream;
import java.io.InputStream;

import l5.v_2;

public final class ResponseStream extends FilterInputStream {
    public final v_2 response;

    public ResponseStream(InputStream inputStream, v_2 response) {
        super(inputStream);
        this.response = response;
    }

    // Closing the stream releases the whole HTTP response.
    @Override
    public final void close() {
        this.response.close();
    }
}
