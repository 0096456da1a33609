package app.async;

import android.util.Log;

import com.selvivia.src.FileExchangeActivity;

import app.callbacks.ExchangeBatch;
import app.callbacks.ExchangeFile;
import app.callbacks.ExchangeFiles;
import app.callbacks.FileExchangeSession;
import app.media.MediaProxyServer;
import app.media.PinnedConnections;
import app.media.Playable;
import app.pairing.HostFragment;
import app.pairing.LanPeer;
import app.pairing.NsdPeerDiscovery;
import app.pairing.ServiceRegistrationTask;
import app.pairing.UdpPeerSocket;
import app.storage.remote.RemoteFile;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;

// Runs one deferred action; kind selects the action and how first and second are read.
public final class ScheduledAction implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public ScheduledAction(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 14: {
                // A transfer state from the TransferManager, applied on the main thread.
                HostFragment owner = (HostFragment) first;
                owner.restoreState((JSONObject) second);
                return;
            }
            case 15: {
                // Off the main thread: the current UDP responder is probed over loopback. A
                // responder that still answers is kept and only re-registered when unregistered;
                // otherwise ServiceRegistrationTask opens a fresh one.
                UdpPeerSocket server = (UdpPeerSocket) first;
                NsdPeerDiscovery discovery = (NsdPeerDiscovery) second;
                boolean alive = UdpPeerSocket.PeerProber.probe(
                        new LanPeer(server.port, server.name, server.name, "127.0.0.1"), server.localPort);
                discovery.postAction(new ServiceRegistrationTask(discovery, server, alive));
                return;
            }
            case 16: {
                // Posted actions do not run once discovery is closed.
                NsdPeerDiscovery discovery = (NsdPeerDiscovery) first;
                @SuppressWarnings("unchecked")
                Function0<?> action = (Function0<?>) second;
                if (!discovery.closed) {
                    action.invoke();
                }
                return;
            }
            case 17:
                serveMedia((MediaProxyServer) first, (Socket) second);
                return;
            case 18: {
                // Local copies of the text entries of the closed exchange.
                @SuppressWarnings("unchecked")
                List<ExchangeFile> textFiles = (List<ExchangeFile>) first;
                FileExchangeSession session = (FileExchangeSession) second;
                for (ExchangeFile file : textFiles) {
                    ExchangeFiles.deleteLocalFile(session.context, file);
                }
                return;
            }
            case 19: {
                // The temporary copy of a completed outgoing file (named after its id) is no
                // longer needed.
                FileExchangeSession session = (FileExchangeSession) first;
                ExchangeFile transfer = (ExchangeFile) second;
                new File(session.outgoingDir, transfer.id).delete();
                return;
            }
            case 20: {
                FileExchangeSession session = (FileExchangeSession) first;
                JSONObject state = (JSONObject) second;
                onIncomingState(session, state);
                return;
            }
            default: {
                // Kind 21: saves the typed text as a text entry off the main thread. A failure
                // gives null, which TaskRunnable2 kind 13 turns into the restored draft.
                FileExchangeActivity activity = (FileExchangeActivity) first;
                String text = (String) second;
                ExchangeFile entry;
                try {
                    entry = ExchangeFiles.createTextEntry(activity, text);
                } catch (Exception e) {
                    entry = null;
                }
                activity.runOnUiThread(new TaskRunnable2(activity, entry, text, 13));
                return;
            }
        }
    }

    /**
     * Applies the state of the incoming file it names, reports it to the peer without the local
     * "uri", and aborts the exchange when the file failed.
     */
    private static void onIncomingState(FileExchangeSession session, JSONObject state) {
        ExchangeBatch batch = session.incomingBatch;
        if (session.closed || batch == null) {
            return;
        }
        String transferId = state.optString("transferId");
        for (ExchangeFile file : batch.files) {
            if (!transferId.equals(file.id)) {
                continue;
            }
            file.received = state.optLong("received", file.received);
            file.state = state.optString("state", file.state);
            String uri = state.optString("uri", "");
            if (!uri.isEmpty()) {
                file.uri = uri;
            }
            try {
                JSONObject status = new JSONObject(state.toString());
                status.remove("uri");
                session.connection.sendFileStatus(status);
            } catch (Exception e) {
                Log.w("RpExchange", "File status not sent", e);
            }
            session.scheduleTimeout();
            session.notifyStateChanged();
            if ("failed".equals(file.state)) {
                session.reset();
            }
            return;
        }
    }

    /**
     * Answers one HTTP request of the player for the server's path, with Range support, from the
     * remote file or the pinned HTTPS source. The socket is always closed and unregistered.
     */
    private static void serveMedia(MediaProxyServer server, Socket socket) {
        HttpURLConnection connection = null;
        InputStream body = null;
        try {
            BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
            BufferedOutputStream output = new BufferedOutputStream(socket.getOutputStream());
            Ref.IntRef headBytes = new Ref.IntRef();
            String[] request = MediaProxyServer.readLine(input, headBytes).split(" ");
            // Range "bytes=start-end", end inclusive; -1 means open-ended.
            long start = 0L;
            long end = -1L;
            while (true) {
                String line = MediaProxyServer.readLine(input, headBytes);
                if (line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    String range = line.substring(colon + 1).trim();
                    if (range.startsWith("bytes=") && !range.contains(",")) {
                        String[] bounds = range.substring(6).split("-", -1);
                        if (!bounds[0].isEmpty()) {
                            start = Long.parseLong(bounds[0].trim());
                            if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                                end = Long.parseLong(bounds[1].trim());
                            }
                        }
                    }
                }
            }
            boolean head = request.length >= 2 && request[0].equals("HEAD");
            if (request.length < 2 || !(head || request[0].equals("GET"))) {
                MediaProxyServer.writeResponseHead(output, "405 Method Not Allowed", "Content-Length: 0\r\n");
                return;
            }
            if (!request[1].equals(server.path)) {
                MediaProxyServer.writeResponseHead(output, "404 Not Found", "Content-Length: 0\r\n");
                return;
            }
            Playable source = server.source;
            RemoteFile remoteFile = source.remoteFile;
            long total;
            if (remoteFile != null) {
                total = remoteFile.size;
            } else {
                // The pinned connection takes a byte count; -1 leaves the range open.
                connection = PinnedConnections.INSTANCE.open(source, start, end >= 0L ? end - start + 1L : -1L);
                synchronized (server.connections) {
                    if (server.closed) {
                        throw new IOException("Media server closed");
                    }
                    server.connections.add(connection);
                }
                String contentRange = connection.getHeaderField("Content-Range");
                int slash = contentRange != null ? contentRange.lastIndexOf('/') : -1;
                if (connection.getResponseCode() == 206 && slash >= 0 && !contentRange.endsWith("*")) {
                    total = Long.parseLong(contentRange.substring(slash + 1).trim());
                } else {
                    total = start + connection.getContentLengthLong();
                }
            }
            if (start >= total && total > 0L || start < 0L || end >= 0L && end < start) {
                MediaProxyServer.writeResponseHead(output, "416 Range Not Satisfiable",
                        "Content-Range: bytes */" + total + "\r\nContent-Length: 0\r\n");
                return;
            }
            long last = end < 0L || end >= total ? total - 1L : end;
            long length = Math.max(0L, last - start + 1L);
            boolean partial = start > 0L || end >= 0L;
            StringBuilder headers = new StringBuilder();
            headers.append("Content-Type: ").append(source.mime).append("\r\n");
            headers.append("Accept-Ranges: bytes\r\n");
            headers.append("Content-Length: ").append(length).append("\r\n");
            if (partial) {
                headers.append("Content-Range: bytes ").append(start).append('-').append(last)
                        .append('/').append(total).append("\r\n");
            }
            MediaProxyServer.writeResponseHead(output, partial ? "206 Partial Content" : "200 OK", headers.toString());
            if (head || length == 0L) {
                return;
            }
            body = remoteFile != null ? remoteFile.openStream(start) : connection.getInputStream();
            byte[] buffer = new byte[65536];
            long remaining = length;
            while (remaining > 0L && !server.closed) {
                int count = body.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (count < 0) {
                    break;
                }
                output.write(buffer, 0, count);
                remaining -= count;
            }
            output.flush();
        } catch (Exception e) {
            // The player closing its connection, or the server closing, ends a request early;
            // only other failures are logged.
            if (!server.closed && !socket.isClosed()) {
                Log.w("RpPlayer", "Media request failed", e);
            }
        } finally {
            if (body != null) {
                try {
                    body.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                synchronized (server.connections) {
                    server.connections.remove(connection);
                }
                connection.disconnect();
            }
            synchronized (server.sockets) {
                server.sockets.remove(socket);
            }
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }
}
