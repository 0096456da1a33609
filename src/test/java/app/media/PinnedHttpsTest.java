package app.media;

import static app.media.Panels.panel;
import static app.media.Panels.status;
import static app.media.Panels.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An item served over HTTPS on 127.0.0.1 with a self-signed certificate plays through the pinned
 * connection (MediaSourceFactory kind 1 -> ProgressiveSource -> PinnedConnections), and only when
 * the item's fingerprint is that certificate's.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedHttpsTest {
    private HttpsServer server;
    private Certificate certificate;
    private final long[] index = new long[1];
    /** The Range header of each request the server answered ("" for none). */
    private final List<String> ranges = new CopyOnWriteArrayList<>();

    /** A fresh key store holding a self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    static KeyStore selfSigned() throws Exception {
        File file = File.createTempFile("media", ".p12");
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "media",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2").redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) throw new IllegalStateException(output);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "secret".toCharArray());
        }
        file.delete();
        return store;
    }

    static String fingerprint(Certificate certificate) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Before
    public void serve() throws Exception {
        byte[] clip = Panels.clipWithGap(index);
        KeyStore store = selfSigned();
        certificate = store.getCertificate("media");
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(store, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 4);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Serves the clip with byte ranges ("bytes=start-" or "bytes=start-end"), as the peer's media server does.
        server.createContext("/media/clip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            int start = 0;
            int end = clip.length - 1;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                start = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) end = Math.min(end, Integer.parseInt(bounds[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + clip.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(clip, start, end - start + 1);
            } catch (java.io.IOException closedByPlayer) {
                // The player may close a range it no longer needs.
            }
        });
        server.start();
    }

    @After
    public void close() {
        server.stop(0);
    }

    private Playable item(String fingerprint) {
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/media/clip";
        return new Playable("clip", url, "video/mp4", 0L, fingerprint, "127.0.0.1", false, false, false, null);
    }

    @Test
    public void playsThroughThePinnedConnection() throws Exception {
        PlayerControlsView panel = panel();
        panel.player.load(item(fingerprint(certificate)));
        assertTrue(status(panel), waitFor(() -> panel.state.position >= 1000));
        assertEquals("Playing  0:01 / 0:03", status(panel));
        // The duration comes from the clip's index, which the player asked for with a range.
        assertTrue(ranges.toString(), ranges.contains("bytes=" + index[0] + "-"));
    }

    @Test
    public void wrongPinIsRefused() throws Exception {
        PlayerControlsView panel = panel();
        panel.player.load(item(fingerprint(selfSigned().getCertificate("media"))));
        assertTrue(status(panel), waitFor(() -> "error".equals(panel.state.state)));
        assertEquals("Playback error  0:00 / 0:00", status(panel));
        assertEquals(List.of(), ranges);
    }
}
