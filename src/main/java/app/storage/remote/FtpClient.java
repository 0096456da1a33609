/*
 * Implements RemoteAccess over plain FTP, or over FTPS with the JVM's default trust store when the
 * protocol is "ftps". The constructor connects, logs in and, for FTPS, protects the data channel.
 * It then sets passive mode and binary type, and disconnects before rethrowing if any step fails.
 * listFiles and stat resolve paths under config.root. openRead returns a stream whose close
 * disconnects this client.
 */
package app.storage.remote;

import static selvivia.common.AppHelpers.isSuccessCode;
import static selvivia.common.AppHelpers.joinPath;
import static selvivia.common.AppHelpers.normalizePath;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

public final class FtpClient implements RemoteAccess {
	public final StorageConfig config;
	public final FTPClient connection;

	public FtpClient(StorageConfig config) {
		try {
			this.config = config;
			FTPClient client;
			if ("ftps".equals(config.protocol)) {
				// config.requireSigning is passed as FTPSClient's isImplicit argument, so true
				// means TLS starts at connect instead of through AUTH.
				FTPSClient secureClient = new FTPSClient(config.requireSigning);
				client = secureClient;
				// The server certificate's host name must match the host being connected to.
				secureClient.setEndpointCheckingEnabled(true);
			} else {
				client = new FTPClient();
			}
			this.connection = client;

			try {
				// Connect timeout, default timeout, data timeout and control encoding
				connection.setConnectTimeout(10000);
				connection.setDefaultTimeout(15000);
				connection.setDataTimeout(Duration.ofMillis(15000));
				connection.setControlEncoding("UTF-8");

				if (connection instanceof FTPSClient secure) {
					TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(
						TrustManagerFactory.getDefaultAlgorithm()
					);
					// A null KeyStore makes the factory use the JVM default trust store; the first
					// X509 manager found, or null, is installed.
					trustManagers.init((KeyStore) null);
					secure.setTrustManager(Arrays.stream(trustManagers.getTrustManagers())
						.filter(X509TrustManager.class::isInstance)
						.findFirst()
						.orElse(null));
				}

				String host = config.host;
				int port = config.port;
				connection.connect(host, port);
				// The socket timeout is set only after connect because it applies to the socket
				// that connect opens.
				connection.setSoTimeout(15000);

				if (!connection.login(config.username, config.password)) {
					throw new IOException("Storage authentication failed");
				}
				if (connection instanceof FTPSClient secure) {
					// PBSZ 0 must precede PROT P, and both run after login; PROT P makes data
					// transfers encrypted too.
					secure.execPBSZ(0L);
					secure.execPROT("P");
				}

				// Local passive data connections
				connection.enterLocalPassiveMode();

				// Binary transfers
				boolean binary = connection.setFileType(FTP.BINARY_FILE_TYPE);
				if (!binary) {
					throw new IllegalStateException("Check failed.");
				}
			} catch (Exception error) {
				close();
				throw error;
			}
		} catch (Throwable thrown) {
			// sneakyThrow rethrows the original exception, checked or not, unchanged even though
			// the constructor declares no throws.
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final ArrayList<StorageEntry> listFiles(String path) {
		try {
			// Only the request uses the root-prefixed path; returned entries are built from the
			// caller's path.
			String absolutePath = joinPath(config.root, path);

			// listFiles resolves the listing parser once, from the client configuration or the server's system type
			FTPFile[] files = connection.listFiles(absolutePath);
			// The reply code is checked because a failed listing can still come back as an array.
			if (!isSuccessCode(connection.getReplyCode())) throw new IOException("FTP listing failed");

			ArrayList<StorageEntry> output = new ArrayList<>();
			for (FTPFile file : files) {
				// The "." and ".." pseudo-entries are dropped.
				if (!Arrays.asList(".", "..").contains(file.getName())) {
					output.add(new StorageEntry(
						joinPath(path, file.getName()),
						file.getName(),
						file.isDirectory(),
						file.getSize(),
						file.getTimestamp() == null ? 0 : file.getTimestamp().getTimeInMillis(),
						null,
						32
					));
				}
			}
			return output;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final StorageEntry stat(String path) throws IOException {
		String remotePath = normalizePath(path);
		// The root has no parent to search, so listing it only proves it is reachable before a
		// synthetic directory entry is returned.
		if ("/".equals(remotePath)) {
			listFiles(path);
			return new StorageEntry("/", "", true, 0, 0L, null, 48);
		}
		int separator = remotePath.lastIndexOf('/');
		// "/a/b.txt" gives parent "/a"; "/top.txt" gives "", which is listed as "/".
		String parent = separator == -1 ? remotePath : remotePath.substring(0, separator);
		for (StorageEntry entry : listFiles(parent.isEmpty() ? "/" : parent)) {
			// The match is against each entry's path, built by listFiles from the parent and the
			// file name.
			if (remotePath.equals(entry.path)) return entry;
		}
		throw new IOException("Remote file not found");
	}

	@Override
	public final InputStream openRead(long offset, String path) throws IOException {
		if (offset < 0) throw new IllegalArgumentException("Failed requirement.");
		// REST is sent before RETR, so the server starts the transfer at this byte offset.
		if (offset >= 0) connection.setRestartOffset(offset);
		InputStream transfer = connection.retrieveFileStream(joinPath(config.root, path));
		// A null stream means the server refused the transfer.
		if (transfer == null) throw new IOException("FTP read failed");
		return new ClosingInputStream(transfer, this);
	}

	@Override
	public final void close() {
		try {
			// Disconnect errors are swallowed, so close can be called from stream close and from
			// error paths alike.
			connection.disconnect();
		} catch (Throwable closeError) {}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
