package app.storage.remote;

import static selvivia.common.AppHelpers.isSuccessCode;
import static selvivia.common.AppHelpers.joinPath;
import static selvivia.common.AppHelpers.normalizePath;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class FtpClient implements RemoteAccess {
	public final StorageConfig config;
	public final c6.c_2 connection;

	public FtpClient(StorageConfig config) {
		try {
			this.config = config;
			c6.c_2 client;
			if ("ftps".equals(config.getProtocol())) {
				c6.m_2 secureClient = new c6.m_2(config.getRequireSigning());
				client = secureClient;
				secureClient.P = true;
			} else {
				client = new c6.c_2();
			}
			this.connection = client;

			try {
				// Connect timeout, default timeout, reply timeout and control encoding
				connection.h = 10000;
				connection.a_5 = 15000;
				connection.u = Duration.ofMillis(15000);
				connection.o = "UTF-8";

				if (connection instanceof c6.m_2 secure) {
					TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(
						TrustManagerFactory.getDefaultAlgorithm()
					);
					trustManagers.init((KeyStore) null);
					secure.O = Arrays.stream(trustManagers.getTrustManagers())
						.filter(X509TrustManager.class::isInstance)
						.findFirst()
						.orElse(null);
				}

				String host = config.getHost();
				int port = config.getPort();
				connection.c_4 = host;
				InetAddress address = InetAddress.getByName(host);
				connection.b = connection.f.createSocket();
				connection.b.connect(new InetSocketAddress(address, port), connection.h);
				connection.i();
				connection.b.setSoTimeout(15000);

				connection.h("USER", config.getUsername());
				if (!isSuccessCode(connection.k)
					&& (!(connection.k >= 300 && connection.k < 400)
						|| !isSuccessCode(connection.h("PASS", config.getPassword())))) {
					throw new IOException("Storage authentication failed");
				}
				if (connection instanceof c6.m_2 secure) {
					if (200 != secure.h("PBSZ", String.valueOf(0L))) {
						throw new SSLException(secure.f());
					}
					secure.q();
				}

				// Local passive data connections
				connection.t = 2;
				connection.w = null;
				connection.v = -1;

				// Binary transfers
				boolean binary;
				if (isSuccessCode(connection.h("TYPE", "I"))) {
					connection.x = 2;
					binary = true;
				} else {
					binary = false;
				}
				if (!binary) {
					throw new IllegalStateException("Check failed.");
				}
			} catch (Exception error) {
				close();
				throw error;
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@Override
	public final ArrayList<StorageEntry> listFiles(String path) {
		try {
			String absolutePath = joinPath(config.getRoot(), path);

			// Resolve the listing parser once, from the client configuration or the server's system type
			if (connection.C == null) {
				if (connection.D != null && connection.D.a.length() > 0) {
					connection.C = d6.c_2.a(connection.D.a, connection.D);
				} else {
					String systemType = System.getProperty("org.apache.commons.net.ftp.systemType");
					if (systemType == null) {
						if (connection.B == null) {
							String detectedType;
							if (isSuccessCode(connection.h("SYST", null))) {
								ArrayList<String> replyLines = connection.l;
								detectedType = replyLines.get(replyLines.size() - 1).substring(4);
							} else {
								detectedType = System.getProperty("org.apache.commons.net.ftp.systemType.default");
								if (detectedType == null) {
									throw new IOException("Unable to determine system type - response: " + connection.f());
								}
							}
							connection.B = detectedType;
						}
						systemType = connection.B;
						Properties aliases = c6.c_2.b_2.a;
						if (aliases != null) {
							String alias = aliases.getProperty(systemType);
							if (alias != null) {
								systemType = alias;
							}
						}
					}
					c6.f parser;
					if (connection.D != null) {
						parser = d6.c_2.a(systemType, new c6.d_2(systemType, connection.D));
					} else {
						if (systemType == null) {
							throw new p2.a_2("Parser key cannot be null");
						}
						parser = d6.c_2.a(systemType, null);
					}
					connection.C = parser;
				}
			}

			c6.f parser = connection.C;
			Socket socket = connection.j("LIST", absolutePath);
			c6.l_2 listing = new c6.l_2(parser, connection.D);
			if (socket != null) {
				try {
					listing.a(socket.getInputStream(), connection.o);
				} finally {
					try {
						socket.close();
					} catch (IOException closeError) {}
				}
				connection.e();
			}
			c6.e_2[] files = (c6.e_2[]) ((List) listing.a.stream()
				.map(new c6.j_2(listing))
				.filter(new c6.k_2())
				.collect(Collectors.toList())).toArray(c6.l_2.d);
			if (!isSuccessCode(connection.k)) throw new IOException("FTP listing failed");

			ArrayList<StorageEntry> output = new ArrayList<>();
			for (c6.e_2 file : files) {
				if (!Arrays.asList(".", "..").contains(file.g)) {
					output.add(new StorageEntry(
						joinPath(path, file.g),
						file.g,
						file.b == 1,
						file.e,
						file.h == null ? 0 : file.h.getTimeInMillis()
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
		if ("/".equals(remotePath)) {
			listFiles(path);
			return new StorageEntry("/", "", true, 0);
		}
		int separator = remotePath.lastIndexOf('/');
		String parent = separator == -1 ? remotePath : remotePath.substring(0, separator);
		for (StorageEntry entry : listFiles(parent.isEmpty() ? "/" : parent)) {
			if (remotePath.equals(entry.getPath())) return entry;
		}
		throw new IOException("Remote file not found");
	}

	@Override
	public final InputStream openRead(long offset, String path) throws IOException {
		if (offset < 0) throw new IllegalArgumentException("Failed requirement.");
		if (offset >= 0) connection.z = offset;
		Socket socket = connection.j("RETR", joinPath(config.getRoot(), path));
		e6.c_2 transfer;
		if (socket == null) {
			transfer = null;
		} else {
			InputStream stream;
			if (connection.x == 0) {
				stream = new e6.b_2(new BufferedInputStream(socket.getInputStream()));
			} else {
				stream = socket.getInputStream();
			}
			transfer = new e6.c_2(socket, stream);
		}
		if (transfer == null) throw new IOException("FTP read failed");
		return new ClosingInputStream(transfer, this);
	}

	@Override
	public final void close() {
		try {
			connection.m();
		} catch (Throwable closeError) {}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
