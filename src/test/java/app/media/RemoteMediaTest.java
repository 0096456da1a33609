package app.media;

import static app.media.Panels.panel;
import static app.media.Panels.status;
import static app.media.Panels.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.storage.remote.RemoteFile;
import app.storage.remote.StorageConfig;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.FileHandle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A file on a remote storage (SFTP on 127.0.0.1, an Apache MINA SSHD server) plays through the
 * player's data source (MediaSourceFactory kind 0 -> FileSliceDataSource -> RemoteFile), and
 * MediaProxyServer serves byte ranges of it on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMediaTest {
    private SshServer sftp;
    private StorageConfig config;
    private byte[] clip;
    private final long[] index = new long[1];
    /** Per opened file handle, the offset its first read started at. */
    private final Map<FileHandle, Long> starts = new ConcurrentHashMap<>();

    @Before
    public void serve() throws Exception {
        Path root = Files.createTempDirectory("storage");
        clip = Panels.clipWithGap(index);
        Files.write(root.resolve("clip.mp4"), clip);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair hostKey = generator.generateKeyPair();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(0);
        sftp.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
        sftp.setPasswordAuthenticator((user, password, session) -> "player".equals(user) && "secret".equals(password));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root));
        SftpSubsystemFactory subsystem = new SftpSubsystemFactory();
        subsystem.addSftpEventListener(new SftpEventListener() {
            @Override
            public void reading(ServerSession session, String remoteHandle, FileHandle localHandle, long offset,
                                byte[] data, int dataOffset, int dataLen) {
                starts.putIfAbsent(localHandle, offset);
            }
        });
        sftp.setSubsystemFactories(Collections.singletonList(subsystem));
        sftp.start();
        config = new StorageConfig("sftp", "127.0.0.1", sftp.getPort(), "player", "secret", "/", "", "", false, false,
                KeyUtils.getFingerPrint(hostKey.getPublic()));
    }

    @After
    public void close() throws Exception {
        sftp.stop(true);
    }

    private Playable item() {
        return new Playable("remote-clip", "sftp://127.0.0.1/clip.mp4", "video/mp4", 0L, "", "", false, false, false,
                new RemoteFile(config, "/clip.mp4", clip.length));
    }

    @Test
    public void remoteFilePlaysFromAnOffset() throws Exception {
        PlayerControlsView panel = panel();
        panel.player.load(item());
        assertTrue(status(panel), waitFor(() -> panel.state.position >= 1000));
        assertEquals("Playing  0:01 / 0:03", status(panel));
        // The duration comes from the clip's index, which the player read by opening the remote
        // file again at the index's offset.
        assertTrue(starts.toString(), starts.containsValue(index[0]));
    }

    @Test
    public void proxyServesAByteRange() throws Exception {
        try (MediaProxyServer proxy = new MediaProxyServer(item())) {
            assertTrue(proxy.url.startsWith("http://127.0.0.1:"));
            HttpURLConnection range = (HttpURLConnection) new URL(proxy.url).openConnection();
            range.setRequestProperty("Range", "bytes=100-199");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 100-199/" + clip.length, range.getHeaderField("Content-Range"));
            assertEquals("video/mp4", range.getContentType());
            try (InputStream body = range.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(clip, 100, 200), body.readAllBytes());
            }
            assertEquals(Collections.singleton(100L), starts.values().stream().collect(java.util.stream.Collectors.toSet()));

            // Past the end, and any other path, are refused.
            HttpURLConnection past = (HttpURLConnection) new URL(proxy.url).openConnection();
            past.setRequestProperty("Range", "bytes=" + clip.length + "-");
            assertEquals(416, past.getResponseCode());
            assertEquals(404, ((HttpURLConnection) new URL(proxy.url + "x").openConnection()).getResponseCode());
        }
    }
}
