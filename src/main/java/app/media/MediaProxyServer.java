/*
 * Serves a Playable over HTTP on a loopback address, at an OS-chosen port under a random /media/
 * path. The constructor binds the socket and starts a daemon thread running a TaskRunner over this
 * server. The static helpers read request lines and write response heads, and two sets track open
 * sockets and HTTP connections so close can tear them all down.
 */
package app.media;

import app.transfer2.TaskRunner;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class MediaProxyServer implements Closeable {
    /**
     * Volatile so threads other than the caller of close see the flag without locking.
     */
    public volatile boolean closed;
    public final Playable source;
    public final ServerSocket serverSocket;
    public final String path;
    public final String url;
    public final ExecutorService executor;
    /**
     * close locks the set itself while copying and clearing it; connections is handled the same
     * way.
     */
    public final LinkedHashSet sockets;
    public final LinkedHashSet connections;

    public MediaProxyServer(Playable playable) throws IOException {
        this.source = playable;
        // Port 0 lets the OS pick a free port and the backlog is 4 pending connections; binding to
        // loopback keeps the socket off other interfaces.
        this.serverSocket = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        this.path = "/media/" + UUID.randomUUID();
        this.url = "http://127.0.0.1:" + this.serverSocket.getLocalPort() + this.path;
        this.executor = Executors.newFixedThreadPool(2);
        this.sockets = new LinkedHashSet();
        this.connections = new LinkedHashSet();
        Thread thread = new Thread(new TaskRunner(12, this), "SystemMediaSource");
        thread.setDaemon(true);
        thread.start();
    }

    // Reads one request line; the shared counter caps the total request size.
    public static final String readLine(BufferedInputStream bufferedInputStream, Ref.IntRef bytesRead) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            // Every byte, including the newline, counts toward the shared limit. Once the total
            // passes 16384, or the stream ends before a newline, the request is rejected with an
            // IOException.
            int read = bufferedInputStream.read();
            if (read < 0) {
                break;
            }
            bytesRead.element++;
            if (bytesRead.element > 16384) {
                break;
            }
            if (read == 10) {
                String value = sb.toString();
                Intrinsics.checkNotNullExpressionValue(value, "value.toString()");
                // Bytes map one-to-one to chars and trailing carriage returns are dropped, so "GET
                // / HTTP/1.1\r\n" yields "GET / HTTP/1.1".
                return StringsKt.trimEnd(value, '\r');
            }
            sb.append((char) read);
        }
        throw new IOException("Invalid media request");
    }

    /**
     * Each header line in the second argument must end with CRLF. For "200 OK" and
     * "Content-Length: 10\r\n" the output is the status line, Connection: close, that header, then
     * the blank line that ends the head.
     */
    public static final void writeResponseHead(BufferedOutputStream bufferedOutputStream, String str, String str2) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ");
        sb.append(str);
        sb.append("\r\nConnection: close\r\n");
        sb.append(str2);
        sb.append("\r\n");
        byte[] bytes = sb.toString().getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        bufferedOutputStream.write(bytes);
        bufferedOutputStream.flush();
    }

    @Override
    public final void close() {
        // The flag is set and the listening socket closed first, so no new connections are
        // accepted during teardown; close errors are swallowed.
        this.closed = true;
        try {
            this.serverSocket.close();
            Object result = Unit.INSTANCE;
        } catch (Throwable th) {
        }
        Iterable iterable;
        synchronized (this.sockets) {
            // Snapshots the set under the lock and closes the sockets outside it, so the lock is
            // not held during slow closes.
            iterable = CollectionsKt.toList(this.sockets);
            this.sockets.clear();
        }
        for (Socket socket : (Iterable<Socket>) iterable) {
            try {
                socket.close();
                Object result = Unit.INSTANCE;
            } catch (Throwable th) {
            }
        }
        Iterable iterable2;
        synchronized (this.connections) {
            iterable2 = CollectionsKt.toList(this.connections);
            this.connections.clear();
        }
        for (HttpURLConnection httpURLConnection : (Iterable<HttpURLConnection>) iterable2) {
            httpURLConnection.disconnect();
        }
        this.executor.shutdownNow();
    }
}
