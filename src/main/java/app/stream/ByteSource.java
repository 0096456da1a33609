/*
 * A minimal pull source of bytes: read fills a target and returns a count, and remaining reports
 * what is left.
 */
package app.stream;

import java.io.Closeable;
import java.io.IOException;

public abstract class ByteSource implements Closeable {
    public abstract int read(byte[] target) throws IOException;

    public abstract int remaining();

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
    }
}
