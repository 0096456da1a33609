/*
 * Serves ranged read streams over one remote file of known size, each backed by its own client
 * from createStorageClient. Open clients are tracked in openClients under its lock, so close can
 * set cancelled and close them all, including clients of streams still reading. Returned streams
 * stop at size and throw if the server ends sooner.
 */
package app.storage.remote;

import static selvivia.common.AppHelpers.createStorageClient;
import static selvivia.common.AppHelpers.normalizePath;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class RemoteFile implements Closeable {
	public final StorageConfig config;
	public final String path;
	public final long size;
	public final LinkedHashSet<RemoteAccess> openClients = new LinkedHashSet<>();
	public volatile boolean cancelled;

	public RemoteFile(StorageConfig config, String path, long size) {
		this.config = config;
		this.path = path;
		this.size = size;
		normalizePath(path);
		if (size < 0) throw new IllegalArgumentException("Failed requirement.");
	}

	public final InputStream openStream(long start) throws IOException {
		if (start < 0 || start > size) throw new IllegalArgumentException("Failed requirement.");
		if (cancelled) throw new IllegalStateException("Check failed.");
		// Reading from the very end needs no connection, so an empty stream is returned.
		if (start == size) return new ByteArrayInputStream(new byte[0]);
		RemoteAccess client = createStorageClient(config);
		try {
			synchronized (openClients) {
				// cancelled is re-checked under the lock, so a concurrent close either sees this
				// client in the set or makes this open fail.
				if (cancelled) throw new IOException("Remote file cancelled");
				openClients.add(client);
			}
			InputStream stream = client.openRead(start, path);
			return new FilterInputStream(stream) {
				// With size 100 and start 40, at most 60 bytes are delivered.
				private long remaining = size - start;
				private boolean closed;

				@Override
				public int read() throws IOException {
					byte[] value = new byte[1];
					return read(value, 0, 1) < 0 ? -1 : value[0] & 0xff;
				}

				@Override
				public int read(byte[] buffer, int offset, int length) throws IOException {
					if (length == 0) return 0;
					if (remaining == 0) return -1;
					// Capping the request at remaining keeps bytes past the recorded size from
					// being returned; the minimum never exceeds length, so the cast cannot
					// overflow.
					int count = super.read(buffer, offset, (int) Math.min(length, remaining));
					if (count < 0) throw new IOException("Remote file ended early");
					remaining -= count;
					return count;
				}

				@Override
				public void close() throws IOException {
					if (closed) return;
					closed = true;
					try {
						super.close();
					} finally {
						// The finally block unregisters and closes the client even if closing the
						// transfer stream throws.
						synchronized (openClients) {
							openClients.remove(client);
						}
						client.close();
					}
				}
			};
		} catch (Exception error) {
			// If opening fails, the client is unregistered and closed here, since no stream exists
			// to do it later.
			synchronized (openClients) {
				openClients.remove(client);
			}
			client.close();
			throw error;
		}
	}

	@Override
	public final void close() {
		List<RemoteAccess> clients;
		synchronized (openClients) {
			cancelled = true;
			// The set is copied and cleared under the lock, and clients are closed outside it so
			// slow disconnects do not block openStream.
			clients = new ArrayList<>(openClients);
			openClients.clear();
		}
		for (RemoteAccess client : clients) {
			try {
				client.close();
			} catch (Throwable closeError) {}
		}
	}
}
