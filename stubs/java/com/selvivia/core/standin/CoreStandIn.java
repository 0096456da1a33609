/*
 * STAND-IN for the core inside libselvivia_jni, which can't be had here. stubs/native/selvivia_jni.c
 * hands NativeBindings' nativeCreate / nativeCall / nativeDestroy to this class. It answers the JSON
 * methods that app.core.CoreClient sends from state that it keeps (its handles, the transport and
 * its connections, pairings, devices, the session's attach state, queued events, registered media,
 * grants, the media server and downloads, and its identity: the certificate and key it keeps in the
 * transport's directory); a device met for the first time is known by the certificate its transport
 * presents, if one answers. The remote device is not rebuilt: a connection to a
 * known device asks for pairing once, and an attached device acknowledges each command it is sent
 * (and, asked to disconnect, ends the session); what is sent to it is kept in sent(). What a device
 * does on its own is handed in by the caller as that device would do it: dial() (it connects to a
 * core's transport port), deliver() (a control envelope it sends) and answer() (how it acknowledges
 * commands).
 */
package com.selvivia.core.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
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

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreStandIn {
    public static final String VERSION = "standin-1.0";

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, CoreStandIn> CORES = new ConcurrentHashMap<>();
    /** Pairings outlive a handle, as the real core keeps them in its identity directory: one set a directory (a core with no transport keeps its own). */
    private static final Map<String, Map<String, JSONObject>> PAIRINGS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** How each device acknowledges the commands it is sent (true when not set). */
    private static final Map<String, Boolean> ANSWERS = new ConcurrentHashMap<>();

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
    private Map<String, JSONObject> paired = new ConcurrentHashMap<>();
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

    /**
     * A device at host dials the core whose transport listens on port, presenting a certificate
     * with the given SHA-256 fingerprint. A device paired before connects at once, any other asks
     * for pairing. Returns the connection's id.
     */
    public static String dial(int port, String peerId, String name, String host, String fingerprint) throws Exception {
        for (CoreStandIn core : CORES.values()) {
            synchronized (core) {
                if (core.transport == null || core.transport.getLocalPort() != port) continue;
                String connectionId = UUID.randomUUID().toString();
                JSONObject connection = new JSONObject().put("connectionId", connectionId).put("peerId", peerId)
                        .put("host", host).put("port", port).put("name", name).put("fingerprint", fingerprint);
                core.connections.put(connectionId, connection);
                if (core.paired.containsKey(peerId)) {
                    core.connected(connection);
                } else {
                    connection.put("state", "pairing").put("code", String.format("%06d", RANDOM.nextInt(1_000_000)));
                    event(core.transportEvents, "transport.pairing", new JSONObject().put("connectionId", connectionId)
                            .put("peerId", peerId).put("name", name).put("code", connection.getString("code")));
                }
                return connectionId;
            }
        }
        throw new IllegalStateException("CONNECT_FAILED");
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

    /** How the device acknowledges the commands it is sent from now on: accepted (true) or refused. */
    public static void answer(String peerId, boolean ok) {
        ANSWERS.put(peerId, ok);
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
                paired = PAIRINGS.computeIfAbsent(p.optString("directory"), directory -> new ConcurrentHashMap<>());
                if (p.has("directory")) writeIdentity(new File(p.getString("directory"), "identity.pem"));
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
                if (paired.remove(p.getString("peerId")) == null) throw new CoreError("NOT_PAIRED");
                return null;
            case "transport.peers":
                return new JSONArray(paired.keySet());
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
                if (server == null) server = new ServerSocket(p.optInt("port", 0), 50,
                        p.optString("bind").isEmpty() ? null : InetAddress.getByName(p.getString("bind")));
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
        if (device == null && !paired.containsKey(peerId)) {
            connection.put("state", "failed");
            event(transportEvents, "transport.disconnected", new JSONObject().put("connectionId", connectionId)
                    .put("reason", "CONNECT_FAILED"));
        } else if (paired.containsKey(peerId) || p.optBoolean("autoPair")) {
            connected(connection);
        } else {
            connection.put("state", "pairing").put("code", String.format("%06d", RANDOM.nextInt(1_000_000)));
            event(transportEvents, "transport.pairing", new JSONObject().put("connectionId", connectionId)
                    .put("peerId", peerId).put("name", connection.getString("name")).put("code", connection.getString("code")));
        }
        return new JSONObject().put("connectionId", connectionId);
    }

    /** SHA-256 of the certificate a TLS transport at host:port presents; null when none answers there. */
    private static String presentedFingerprint(String host, int port) {
        X509TrustManager any = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{any}, null);
            try (javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) tls.getSocketFactory().createSocket()) {
                socket.connect(new java.net.InetSocketAddress(host, port), 2000);
                socket.setSoTimeout(2000);
                socket.startHandshake();
                return hex(MessageDigest.getInstance("SHA-256").digest(socket.getSession().getPeerCertificates()[0].getEncoded()));
            }
        } catch (Exception e) {
            return null;
        }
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
        // A device met for the first time is known by the certificate its transport presents.
        String presented = paired.containsKey(peerId) || connection.has("fingerprint") ? null : presentedFingerprint(connection.getString("host"), connection.getInt("port"));
        String fingerprint = connection.has("fingerprint") ? connection.getString("fingerprint")
                : presented != null ? presented : fingerprint(peerId);
        paired.put(peerId, new JSONObject().put("peerId", peerId).put("name", connection.getString("name"))
                .put("fingerprint", fingerprint));
        connection.put("state", "connected").put("sessionId", UUID.randomUUID().toString());
        event(transportEvents, "transport.connected", new JSONObject().put("peerId", peerId)
                .put("remoteHost", connection.getString("host")).put("name", connection.getString("name"))
                .put("connectionId", connection.getString("connectionId"))
                .put("sessionId", connection.getString("sessionId")).put("fingerprint", fingerprint)
                .put("localHost", localAddressTowards(connection.getString("host"), connection.getInt("port"))));
    }

    /** The local address this device reaches host from (a UDP connect sends nothing). */
    private static String localAddressTowards(String host, int port) throws Exception {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(host), port);
            return probe.getLocalAddress().getHostAddress();
        }
    }

    /**
     * The core's identity: a self-signed EC certificate and its PKCS#8 key in one PEM file, made once
     * per directory (the app hands the file to server.start as both certificate and key).
     */
    private static void writeIdentity(File pem) throws Exception {
        if (pem.isFile()) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=selvivia");
        long now = System.currentTimeMillis();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new java.util.Date(now - 86_400_000L)));
        tbs.setEndDate(new Time(new java.util.Date(now + 3650L * 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(certificate.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector signed = new ASN1EncodableVector();
        signed.add(certificate);
        signed.add(algorithm);
        signed.add(new DERBitString(signer.sign()));
        java.util.Base64.Encoder base64 = java.util.Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        String text = "-----BEGIN CERTIFICATE-----\n" + base64.encodeToString(new DERSequence(signed).getEncoded(ASN1Encoding.DER))
                + "\n-----END CERTIFICATE-----\n-----BEGIN PRIVATE KEY-----\n"
                + base64.encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        pem.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(pem)) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private Object send(String connectionId, JSONObject body) throws Exception {
        JSONObject connection = connections.get(connectionId);
        if (connection == null || !"connected".equals(connection.optString("state"))) throw new CoreError("NOT_CONNECTED");
        sent.add(new JSONObject().put("connectionId", connectionId).put("body", body));
        // The attached device acknowledges the commands it is sent.
        JSONObject packet = body.optJSONObject("packet");
        if ("command".equals(body.optString("kind")) && packet != null && requests.remove(packet.optString("requestId"))) {
            boolean ok = ANSWERS.getOrDefault(connection.getString("peerId"), true);
            event(transportEvents, "transport.message", new JSONObject().put("connectionId", connectionId)
                    .put("sessionId", connection.getString("sessionId"))
                    .put("body", new JSONObject().put("kind", "ack").put("requestId", packet.getString("requestId"))
                            .put("sessionId", packet.optString("sessionId")).put("ok", ok)));
            // Asked to disconnect, the device then ends the session and closes the connection: a disconnect
            // this side asked for.
            if (ok && "session.disconnect".equals(packet.optString("type"))) {
                connection.put("state", "closed");
                event(transportEvents, "transport.disconnected", new JSONObject().put("connectionId", connectionId)
                        .put("reason", "LOCAL_DISCONNECT"));
                attachedPeer = null;
                attachedSession = null;
            }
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
        JSONObject started = new JSONObject(state.toString());
        Thread thread = new Thread(() -> download(url, pin, size, target, state), "standin-download");
        thread.setDaemon(true);
        thread.start();
        return started;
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

    private String fingerprint(String peerId) throws Exception {
        JSONObject pairing = paired.get(peerId);
        if (pairing != null) return pairing.getString("fingerprint");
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
