/*
 * STAND-IN for the core inside libselvivia_jni, which can't be had here. stubs/native/selvivia_jni.c
 * hands NativeBindings' nativeCreate / nativeCall / nativeDestroy to this class. It answers the JSON
 * methods that app.core.CoreClient sends from state that it keeps (its handles, the transport and
 * its connections, pairings, devices, the session's attach state, queued events, registered media,
 * grants, the media server and downloads). The remote device is not rebuilt: a connection to a
 * known device asks for pairing once, and an attached device acknowledges each command it is sent;
 * what is sent to it is kept in sent().
 */
package com.selvivia.core.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreStandIn {
    public static final String VERSION = "standin-1.0";

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, CoreStandIn> CORES = new ConcurrentHashMap<>();
    /** Pairings outlive a handle, as the real core keeps them in its identity directory. */
    private static final Map<String, JSONObject> PAIRED = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String role;
    private final String deviceId;
    private String deviceName;
    private final String purpose;

    private ServerSocket transport;
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> connections = new HashMap<>();
    private final List<JSONObject> transportEvents = new ArrayList<>();
    private final List<JSONObject> coreEvents = new ArrayList<>();
    private final List<JSONObject> sent = new ArrayList<>();
    private String attachedPeer;
    private String attachedSession;
    private final Map<String, JSONObject> media = new LinkedHashMap<>();
    private final Map<String, JSONObject> grants = new HashMap<>();
    private ServerSocket server;
    private final Map<String, JSONObject> downloads = new ConcurrentHashMap<>();
    private final Set<String> requests = new HashSet<>();

    private CoreStandIn(JSONObject config) {
        role = config.optString("role");
        deviceId = config.optString("deviceId");
        deviceName = config.optString("deviceName");
        purpose = config.optString("purpose");
    }

    public static long create(byte[] key) {
        try {
            long handle = NEXT_HANDLE.getAndIncrement();
            CORES.put(handle, new CoreStandIn(new JSONObject(new String(key, StandardCharsets.UTF_8))));
            return handle;
        } catch (Exception e) {
            return 0L;
        }
    }

    public static byte[] call(long handle, byte[] request) {
        try {
            return respond(handle, request).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{\"ok\":false,\"error\":{\"code\":\"INTERNAL\"}}".getBytes(StandardCharsets.UTF_8);
        }
    }

    private static JSONObject respond(long handle, byte[] request) throws Exception {
        JSONObject response = new JSONObject();
        try {
            CoreStandIn core = CORES.get(handle);
            if (core == null) throw new CoreError("INVALID_HANDLE");
            JSONObject json = new JSONObject(new String(request, StandardCharsets.UTF_8));
            JSONObject params = json.optJSONObject("params");
            Object data;
            synchronized (core) {
                data = core.handle(json.getString("method"), params == null ? new JSONObject() : params);
            }
            response.put("ok", true).put("data", data == null ? JSONObject.NULL : data);
        } catch (CoreError e) {
            response.put("ok", false).put("error", new JSONObject().put("code", e.getMessage()));
        } catch (Exception e) {
            response.put("ok", false).put("error", new JSONObject().put("code", "INVALID_REQUEST")
                    .put("message", String.valueOf(e.getMessage())));
        }
        return response;
    }

    public static void destroy(long handle) {
        CoreStandIn core = CORES.remove(handle);
        if (core != null) {
            synchronized (core) {
                core.closeQuietly();
            }
        }
    }

    /** What the cores have sent to devices, oldest first: transport.send bodies with their connection. */
    public static List<JSONObject> sent() {
        List<JSONObject> all = new ArrayList<>();
        for (CoreStandIn core : CORES.values()) {
            synchronized (core) {
                all.addAll(core.sent);
            }
        }
        return all;
    }

    /** The device on the connection sends a control envelope (ack, command, fileStatus ...). */
    public static void deliver(String connectionId, JSONObject body) throws Exception {
        for (CoreStandIn core : CORES.values()) {
            synchronized (core) {
                JSONObject connection = core.connections.get(connectionId);
                if (connection == null) continue;
                if (!"connected".equals(connection.optString("state"))) throw new IllegalStateException("NOT_CONNECTED");
                event(core.transportEvents, "transport.message", new JSONObject().put("connectionId", connectionId)
                        .put("sessionId", connection.getString("sessionId")).put("body", body));
                return;
            }
        }
        throw new IllegalStateException("NOT_CONNECTED");
    }

    private Object handle(String method, JSONObject p) throws Exception {
        switch (method) {
            case "core.info":
                return new JSONObject().put("version", VERSION).put("role", role).put("deviceId", deviceId)
                        .put("deviceName", deviceName).put("purpose", purpose);
            case "core.rename": {
                String name = p.getString("name");
                if (name.trim().isEmpty()) throw new CoreError("INVALID_NAME");
                deviceName = name;
                return new JSONObject().put("name", name);
            }
            case "transport.start":
                if (transport == null) transport = new ServerSocket(0);
                return new JSONObject().put("port", transport.getLocalPort()).put("directory", p.optString("directory"));
            case "transport.stop":
                closeTransport();
                return null;
            case "transport.poll":
                return drain(transportEvents, Integer.MAX_VALUE);
            case "events.poll":
                return drain(coreEvents, p.optInt("limit", 64));
            case "transport.connect":
                return connect(p);
            case "transport.confirm":
                return confirm(p.getString("connectionId"), p.getBoolean("accept"));
            case "transport.disconnect":
                disconnectAll("LOCAL_DISCONNECT");
                return null;
            case "transport.send":
                return send(p.getString("connectionId"), p.getJSONObject("body"));
            case "transport.forget":
                if (PAIRED.remove(p.getString("peerId")) == null) throw new CoreError("NOT_PAIRED");
                return null;
            case "transport.peers":
                return new JSONArray(PAIRED.keySet());
            case "session.attach": {
                String peerId = p.getString("peerId");
                if (findConnection(peerId, "connected") == null) throw new CoreError("NOT_CONNECTED");
                attachedPeer = peerId;
                attachedSession = p.getString("sessionId");
                return null;
            }
            case "session.close":
                attachedPeer = null;
                attachedSession = null;
                return null;
            case "session.status": {
                JSONObject status = new JSONObject().put("attached", attachedPeer != null);
                if (attachedPeer != null) status.put("peerId", attachedPeer).put("sessionId", attachedSession);
                return status;
            }
            case "session.request": {
                if (attachedPeer == null) throw new CoreError("NOT_ATTACHED");
                String requestId = UUID.randomUUID().toString();
                requests.add(requestId);
                return new JSONObject().put("type", p.getString("type")).put("payload", p.optJSONObject("payload") == null
                        ? new JSONObject() : p.getJSONObject("payload")).put("requestId", requestId)
                        .put("sessionId", attachedSession);
            }
            case "session.receive": {
                JSONObject packet = p.getJSONObject("packet");
                boolean accepted = attachedSession != null && attachedSession.equals(packet.optString("sessionId"))
                        && !packet.optString("type").isEmpty();
                return new JSONObject().put("accepted", accepted);
            }
            case "device.upsert": {
                JSONObject device = new JSONObject(p.toString());
                device.put("seenAt", System.currentTimeMillis());
                devices.put(p.getString("deviceId"), device);
                return null;
            }
            case "device.remove":
                devices.remove(p.getString("deviceId"));
                return null;
            case "media.registerFile": {
                File file = new File(p.getString("path"));
                if (!file.isFile()) throw new CoreError("FILE_NOT_FOUND");
                return register(p.put("size", file.length()));
            }
            case "media.registerFd":
                if (p.getInt("fd") < 0) throw new CoreError("INVALID_FD");
                return register(p.put("size", p.getLong("length")));
            case "media.grant": {
                String mediaId = p.getString("mediaId");
                if (!media.containsKey(mediaId)) throw new CoreError("MEDIA_NOT_FOUND");
                String token = UUID.randomUUID().toString().replace("-", "");
                grants.put(token, new JSONObject().put("mediaId", mediaId)
                        .put("expiresAt", System.currentTimeMillis() + p.optLong("ttlSeconds", 0) * 1000L));
                return new JSONObject().put("path", "/media/" + token);
            }
            case "media.remove": {
                String mediaId = p.getString("mediaId");
                if (media.remove(mediaId) == null) throw new CoreError("MEDIA_NOT_FOUND");
                grants.values().removeIf(grant -> mediaId.equals(grant.optString("mediaId")));
                return null;
            }
            case "server.start":
                if (server == null) server = new ServerSocket(p.optInt("port", 0));
                return new JSONObject().put("port", server.getLocalPort());
            case "server.stop":
                if (server != null) server.close();
                server = null;
                return null;
            case "file.download.start":
                return startDownload(p);
            case "file.download.status": {
                JSONObject state = downloads.get(p.getString("transferId"));
                if (state == null) throw new CoreError("TRANSFER_NOT_FOUND");
                synchronized (state) {
                    return new JSONObject(state.toString());
                }
            }
            case "file.download.release": {
                JSONObject state = downloads.remove(p.getString("transferId"));
                if (state == null) throw new CoreError("TRANSFER_NOT_FOUND");
                synchronized (state) {
                    state.put("released", true);
                    if (!"complete".equals(state.optString("state"))) new File(state.getString("path")).delete();
                }
                return null;
            }
            default:
                throw new CoreError("UNKNOWN_METHOD");
        }
    }

    private JSONObject connect(JSONObject p) throws Exception {
        String peerId = p.getString("peerId");
        String connectionId = UUID.randomUUID().toString();
        JSONObject device = devices.get(peerId);
        JSONObject connection = new JSONObject().put("connectionId", connectionId).put("peerId", peerId)
                .put("host", p.getString("host")).put("port", p.getInt("port"))
                .put("name", device == null ? p.optString("name", peerId) : device.optString("name"));
        connections.put(connectionId, connection);
        if (device == null && !PAIRED.containsKey(peerId)) {
            connection.put("state", "failed");
            event(transportEvents, "transport.disconnected", new JSONObject().put("connectionId", connectionId)
                    .put("reason", "CONNECT_FAILED"));
        } else if (PAIRED.containsKey(peerId) || p.optBoolean("autoPair")) {
            connected(connection);
        } else {
            connection.put("state", "pairing").put("code", String.format("%06d", RANDOM.nextInt(1_000_000)));
            event(transportEvents, "transport.pairing", new JSONObject().put("connectionId", connectionId)
                    .put("peerId", peerId).put("name", connection.getString("name")).put("code", connection.getString("code")));
        }
        return new JSONObject().put("connectionId", connectionId);
    }

    private Object confirm(String connectionId, boolean accept) throws Exception {
        JSONObject connection = connections.get(connectionId);
        if (connection == null || !"pairing".equals(connection.optString("state"))) throw new CoreError("NOT_PAIRING");
        if (accept) {
            connected(connection);
        } else {
            connection.put("state", "closed");
            event(transportEvents, "transport.disconnected", new JSONObject().put("connectionId", connectionId)
                    .put("reason", "PAIRING_REJECTED"));
        }
        return null;
    }

    private void connected(JSONObject connection) throws Exception {
        String peerId = connection.getString("peerId");
        String fingerprint = fingerprint(peerId);
        PAIRED.put(peerId, new JSONObject().put("peerId", peerId).put("name", connection.getString("name"))
                .put("fingerprint", fingerprint));
        connection.put("state", "connected").put("sessionId", UUID.randomUUID().toString());
        event(transportEvents, "transport.connected", new JSONObject().put("peerId", peerId)
                .put("remoteHost", connection.getString("host")).put("name", connection.getString("name"))
                .put("connectionId", connection.getString("connectionId"))
                .put("sessionId", connection.getString("sessionId")).put("fingerprint", fingerprint));
    }

    private Object send(String connectionId, JSONObject body) throws Exception {
        JSONObject connection = connections.get(connectionId);
        if (connection == null || !"connected".equals(connection.optString("state"))) throw new CoreError("NOT_CONNECTED");
        sent.add(new JSONObject().put("connectionId", connectionId).put("body", body));
        // The attached device acknowledges the commands it is sent.
        JSONObject packet = body.optJSONObject("packet");
        if ("command".equals(body.optString("kind")) && packet != null && requests.remove(packet.optString("requestId"))) {
            event(transportEvents, "transport.message", new JSONObject().put("connectionId", connectionId)
                    .put("sessionId", connection.getString("sessionId"))
                    .put("body", new JSONObject().put("kind", "ack").put("requestId", packet.getString("requestId"))
                            .put("sessionId", packet.optString("sessionId")).put("ok", true)));
        }
        return null;
    }

    private void disconnectAll(String reason) throws Exception {
        for (JSONObject connection : connections.values()) {
            String state = connection.optString("state");
            if ("connected".equals(state) || "pairing".equals(state)) {
                connection.put("state", "closed");
                event(transportEvents, "transport.disconnected", new JSONObject()
                        .put("connectionId", connection.getString("connectionId")).put("reason", reason));
            }
        }
        attachedPeer = null;
        attachedSession = null;
    }

    private JSONObject findConnection(String peerId, String state) {
        for (JSONObject connection : connections.values()) {
            if (peerId.equals(connection.optString("peerId")) && state.equals(connection.optString("state"))) return connection;
        }
        return null;
    }

    private JSONObject register(JSONObject p) throws Exception {
        String mediaId = UUID.randomUUID().toString();
        media.put(mediaId, new JSONObject(p.toString()).put("mediaId", mediaId));
        return new JSONObject().put("mediaId", mediaId).put("size", p.getLong("size"));
    }

    private JSONObject startDownload(JSONObject p) throws Exception {
        String transferId = p.getString("transferId");
        if (downloads.containsKey(transferId)) throw new CoreError("TRANSFER_EXISTS");
        File directory = new File(p.getString("directory"));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new CoreError("DIRECTORY_UNAVAILABLE");
        File target = new File(directory, transferId + ".download");
        JSONObject state = new JSONObject().put("transferId", transferId).put("state", "receiving")
                .put("received", 0L).put("path", target.getAbsolutePath());
        downloads.put(transferId, state);
        URL url = new URL("https", p.getString("host"), p.getInt("port"), p.getString("target"));
        String pin = p.getString("fingerprint");
        long size = p.optLong("size", -1L);
        Thread thread = new Thread(() -> download(url, pin, size, target, state), "standin-download");
        thread.setDaemon(true);
        thread.start();
        return null;
    }

    /** Fetches the peer's file over HTTPS, trusting only the certificate whose SHA-256 is pin. */
    private static void download(URL url, String pin, long size, File target, JSONObject state) {
        String result;
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new PinnedTrust(pin)}, null);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(tls.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            if (connection.getResponseCode() / 100 != 2) throw new CoreError("HTTP_" + connection.getResponseCode());
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    synchronized (state) {
                        if (state.optBoolean("released")) throw new CoreError("RELEASED");
                        state.put("received", received);
                    }
                }
            }
            result = size >= 0 && received != size ? "failed" : "complete";
        } catch (Exception e) {
            result = "failed";
        }
        synchronized (state) {
            try {
                state.put("state", result);
            } catch (Exception ignored) {
            }
            if (!"complete".equals(result) || state.optBoolean("released")) target.delete();
        }
    }

    private static JSONArray drain(List<JSONObject> queue, int limit) {
        JSONArray out = new JSONArray();
        while (!queue.isEmpty() && out.length() < limit) out.put(queue.remove(0));
        return out;
    }

    private static void event(List<JSONObject> queue, String type, JSONObject data) throws Exception {
        queue.add(new JSONObject().put("type", type).put("data", data));
    }

    private static String fingerprint(String peerId) throws Exception {
        JSONObject paired = PAIRED.get(peerId);
        if (paired != null) return paired.getString("fingerprint");
        return hex(MessageDigest.getInstance("SHA-256").digest(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    private void closeTransport() {
        try {
            disconnectAll("LOCAL_DISCONNECT");
            if (transport != null) transport.close();
        } catch (Exception ignored) {
        }
        transport = null;
    }

    private void closeQuietly() {
        closeTransport();
        try {
            if (server != null) server.close();
        } catch (Exception ignored) {
        }
        server = null;
        for (JSONObject state : downloads.values()) {
            synchronized (state) {
                try {
                    state.put("released", true);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static final class CoreError extends Exception {
        CoreError(String code) {
            super(code);
        }
    }

    private static final class PinnedTrust implements X509TrustManager {
        private final String pin;

        PinnedTrust(String pin) {
            this.pin = pin.replace(":", "").toLowerCase();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                if (chain.length == 0 || !pin.equals(hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())))) {
                    throw new CertificateException("CERTIFICATE_CHANGED");
                }
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
