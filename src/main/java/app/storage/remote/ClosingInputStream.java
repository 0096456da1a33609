/*
 * Wraps an FTP transfer stream so that closing it also disconnects the owning FtpClient. The
 * closed flag makes repeat calls do nothing, and the owner is closed even if the inner close
 * throws.
 */
package app.storage.remote;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ClosingInputStream extends FilterInputStream {
    public final FtpClient owner;
    public boolean closed;

    public ClosingInputStream(InputStream stream, FtpClient owner) {
        super(stream);
        this.owner = owner;
    }

    @Override
    public final void close() throws IOException {
        if (this.closed) return;
        try {
            this.closed = true;
            super.close();
        } finally {
            this.owner.close();
        }
    }
}
