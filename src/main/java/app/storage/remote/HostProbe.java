/*
 * Checks one address for an SMB listener with a 450 ms TCP connect to port 445, then looks up its
 * NetBIOS name. It returns null when cancelled before either step, or when the connect or lookup
 * throws.
 */
package app.storage.remote;

import kotlin.jvm.functions.Function0;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

public final class HostProbe implements Callable<NetBios.Host> {
	public final Function0<Boolean> cancelled;
	public final String host;

	public HostProbe(String host, Function0<Boolean> cancelled) {
		this.cancelled = cancelled;
		this.host = host;
	}

	@Override
	public final NetBios.Host call() {
		if (cancelled.invoke()) return null;
		// Only hosts accepting connections on the SMB port are reported
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, 445), 450);
		} catch (Exception error) {
			return null;
		}
		try {
			if (cancelled.invoke()) return null;
			return new NetBios.Host(host, NetBios.resolveName(NetBios.INSTANCE, host));
		} catch (Exception error) {
			return null;
		}
	}
}
