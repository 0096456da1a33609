package com.selvivia.src;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.callbacks.BaseStorageActivity;
import app.callbacks.ConfigSaveTask;
import app.storage.remote.RemoteFile;
import app.storage.remote.StorageConfig;
import app.storage.remote.StorageEntry;
import app.transfer.AndroidKeyStoreForTests;
import app.transfer2.RippleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The remote explorer against the local servers that .ci/servers.sh starts (SMB, FTP, FTPS, SFTP
 * and WebDAV on 127.0.0.1, one fixture tree). Each storage is saved as the add dialog saves it and
 * opened as the app opens it: a tap on its tile in RemoteStorageDockerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteExplorerTest {
    public static final List<String> PROTOCOLS = Arrays.asList("smb", "ftp", "ftps", "sftp", "webdav");

    /** The storage of each local server; an SMB storage has no share, its root lists the shares. */
    public static StorageConfig config(String protocol) {
        String user = "selvi";
        String password = "storage-pass-9";
        // FTP and SFTP logins are not jailed: the tree is named by its absolute path.
        String tree = "/srv/selvivia-test/files";
        switch (protocol) {
            case "smb":
                return new StorageConfig("smb", "127.0.0.1", 445, user, password, "/", "", "", true, false, "");
            case "ftp":
                return new StorageConfig("ftp", "127.0.0.1", 21, user, password, tree, "", "", true, false, "");
            case "ftps":
                return new StorageConfig("ftps", "127.0.0.1", 990, user, password, tree, "", "", true, true, "");
            case "sftp":
                return new StorageConfig("sftp", "127.0.0.1", 2222, user, password, tree, "", "", true, false, sshPin());
            default:
                return new StorageConfig("webdav", "127.0.0.1", 8443, user, password, "/dav", "", "", true, false, "");
        }
    }

    /** The SFTP server's host-key pin, as .ci/servers.sh writes it beside the key. */
    public static String sshPin() {
        try {
            return new String(Files.readAllBytes(Paths.get("/srv/selvivia-test/ssh_host_ed25519_key.sha256")), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The folder holding the fixture tree: the root, or for SMB the share "files". */
    public static String base(String protocol) {
        return protocol.equals("smb") ? "/files" : "/";
    }

    /** The servers' certificate is self-signed; the clients use the JVM's default trust. */
    public static void trustTheServers() {
        System.setProperty("javax.net.ssl.trustStore", "/srv/selvivia-test/tls/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        AndroidKeyStoreForTests.install();
    }

    /** Later tests get the JVM's own trust back. */
    public static void trustTheServersNoMore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Before
    public void setUp() {
        trustTheServers();
    }

    @After
    public void tearDown() {
        trustTheServersNoMore();
    }

    public static void settle(BaseStorageActivity activity) throws Exception {
        activity.executor.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /** The storage screen as MainActivity opens it for "send from storage". */
    public static RemoteStorageDockerActivity openDocker(String session) {
        return openDocker(session, true);
    }

    static RemoteStorageDockerActivity openDocker(String session, boolean send) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RemoteStorageDockerActivity.class)
                .putExtra("remoteDownload", send).putExtra("remoteSession", session);
        return Robolectric.buildActivity(RemoteStorageDockerActivity.class, intent).setup().get();
    }

    /** Saves the storage as the add dialog's Save does (connection test, encrypted store) and returns its id. */
    public static String save(RemoteStorageDockerActivity docker, StorageConfig config) throws Exception {
        RemoteStorageDockerActivity.Companion.showAddStorageDialog(docker);
        String id = UUID.randomUUID().toString();
        docker.runInBackground(new ConfigSaveTask(config, config.protocol + " server", docker, docker.dialog, id, config.protocol),
                result -> kotlin.Unit.INSTANCE, () -> kotlin.Unit.INSTANCE);
        settle(docker);
        docker.dialog.dismiss();
        return id;
    }

    /** Taps the storage's tile and starts the explorer with the intent the tap sent. */
    public static RemoteStorageExplorerActivity openExplorer(RemoteStorageDockerActivity docker, String id) throws Exception {
        docker.loadSavedStorages();
        settle(docker);
        int index = 0;
        while (!docker.savedStorages.get(index).id.equals(id)) index++;
        docker.getGridView().performItemClick(null, index, index);
        Intent intent = shadowOf(docker).getNextStartedActivity();
        RemoteStorageExplorerActivity explorer = Robolectric.buildActivity(RemoteStorageExplorerActivity.class, intent).setup().get();
        settle(explorer);
        return explorer;
    }

    public static List<String> names(RemoteStorageExplorerActivity explorer) {
        List<String> names = new ArrayList<>();
        for (StorageEntry entry : explorer.visibleEntries) names.add(entry.name);
        return names;
    }

    public static void tap(RemoteStorageExplorerActivity explorer, String name) throws Exception {
        List<String> names = names(explorer);
        int index = names.indexOf(name);
        explorer.getGridView().performItemClick(null, index, index);
        settle(explorer);
    }

    static List<String> crumbs(RemoteStorageExplorerActivity explorer) {
        List<String> labels = new ArrayList<>();
        ViewGroup layout = explorer.getCrumbsLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof RippleButton) labels.add(((RippleButton) child).getText().toString());
        }
        return labels;
    }

    static void tapCrumb(RemoteStorageExplorerActivity explorer, String label) throws Exception {
        ViewGroup layout = explorer.getCrumbsLayout();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof RippleButton && ((RippleButton) child).getText().toString().equals(label)) child.performClick();
        }
        settle(explorer);
    }

    public static String join(String base, String name) {
        return (base.equals("/") ? "" : base) + "/" + name;
    }

    @Test
    public void theExplorerOpensEachStorageGoesIntoAFolderAndBackByTheBreadcrumbs() throws Exception {
        RemoteStorageDockerActivity docker = openDocker("");
        for (String protocol : PROTOCOLS) {
            RemoteStorageExplorerActivity explorer = openExplorer(docker, save(docker, config(protocol)));
            String base = base(protocol);
            if (protocol.equals("smb")) {
                assertEquals(protocol, Arrays.asList("files"), names(explorer));
                tap(explorer, "files");
            }
            assertEquals(protocol, base, explorer.getCurrentPath());
            assertEquals(protocol, Arrays.asList("docs", "alpha.txt", "data.bin", "still.png"), names(explorer));

            tap(explorer, "docs");
            assertEquals(protocol, Arrays.asList("inner", "readme.txt"), names(explorer));
            tap(explorer, "inner");
            assertEquals(protocol, join(base, "docs/inner"), explorer.getCurrentPath());
            // WebDAV writes the ampersand as an entity reference
            assertEquals(protocol, Arrays.asList("deep.txt", "r&d.txt"), names(explorer));
            List<String> expected = new ArrayList<>(Arrays.asList(base.substring(1), "docs", "inner"));
            expected.remove("");
            assertEquals(protocol, expected, crumbs(explorer));

            tapCrumb(explorer, "docs");
            assertEquals(protocol, join(base, "docs"), explorer.getCurrentPath());
            assertEquals(protocol, Arrays.asList("inner", "readme.txt"), names(explorer));
            explorer.getRootButton().performClick();
            settle(explorer);
            assertEquals(protocol, "/", explorer.getCurrentPath());
            assertEquals(protocol, protocol.equals("smb") ? Arrays.asList("files") : Arrays.asList("docs", "alpha.txt", "data.bin", "still.png"),
                    names(explorer));
        }
    }

    public static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /** The first entry as the grid draws it: a tile in the grid layout, a row otherwise. */
    static LinearLayout tile(RemoteStorageExplorerActivity explorer) {
        return (LinearLayout) explorer.getGridView().getAdapter().getView(0, null, explorer.getGridView());
    }

    @Test
    public void theExplorerSortsShowsHiddenFilesAndLaysOutAsChosenAndKeepsTheChoice() throws Exception {
        RemoteStorageDockerActivity docker = openDocker("");
        for (String protocol : PROTOCOLS) {
            docker.getSharedPreferences("remote_storage_browser", 0).edit().clear().commit();
            String id = save(docker, config(protocol));
            RemoteStorageExplorerActivity explorer = openExplorer(docker, id);
            if (protocol.equals("smb")) tap(explorer, "files");
            assertEquals(protocol, Arrays.asList("docs", "alpha.txt", "data.bin", "still.png"), names(explorer));
            assertEquals(protocol, LinearLayout.HORIZONTAL, tile(explorer).getOrientation());

            explorer.getViewToggle().performClick();
            View options = explorer.getViewDialog().getWindow().getDecorView();
            Spinner sort = find(options, Spinner.class, new ArrayList<>()).get(0);
            sort.setSelection(1);
            sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
            assertEquals(protocol, Arrays.asList("docs", "alpha.txt", "still.png", "data.bin"), names(explorer));
            for (CheckBox box : find(options, CheckBox.class, new ArrayList<>())) {
                if (box.getText().toString().equals(explorer.getString(R.string.storage_descending))) box.setChecked(true);
            }
            assertEquals(protocol, Arrays.asList("docs", "data.bin", "still.png", "alpha.txt"), names(explorer));
            for (CheckBox box : find(options, CheckBox.class, new ArrayList<>())) {
                if (box.getText().toString().equals(explorer.getString(R.string.storage_hidden))) box.setChecked(true);
            }
            assertEquals(protocol, Arrays.asList("docs", "data.bin", "still.png", ".hidden.txt", "alpha.txt"), names(explorer));
            options.findViewWithTag("storage_view_1").performClick();
            assertEquals(protocol, LinearLayout.VERTICAL, tile(explorer).getOrientation());
            explorer.getViewDialog().dismiss();

            // The choice is kept for the next time the explorer opens.
            RemoteStorageExplorerActivity again = openExplorer(docker, id);
            if (protocol.equals("smb")) tap(again, "files");
            assertEquals(protocol, Arrays.asList("docs", "data.bin", "still.png", ".hidden.txt", "alpha.txt"), names(again));
            assertEquals(protocol, LinearLayout.VERTICAL, tile(again).getOrientation());
        }
    }

    public static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void aFileTheExplorerListsIsReadFromAnOffset() throws Exception {
        RemoteStorageDockerActivity docker = openDocker("");
        for (String protocol : PROTOCOLS) {
            String id = save(docker, config(protocol));
            RemoteStorageExplorerActivity explorer = openExplorer(docker, id);
            if (protocol.equals("smb")) tap(explorer, "files");
            StorageEntry data = explorer.visibleEntries.get(names(explorer).indexOf("data.bin"));
            assertEquals(protocol, 8192, data.size);
            RemoteFile file = new RemoteFile(explorer.getRepository().readEntry(id), data.path, data.size);
            byte[] tail;
            try (InputStream in = file.openStream(5000)) {
                tail = readAll(in);
            }
            assertEquals(protocol, 8192 - 5000, tail.length);
            for (int i = 0; i < tail.length; i++) assertEquals(protocol + " byte " + i, (byte) ((5000 + i) % 256), tail[i]);
            // At the end there is nothing left to read, and a closed file opens no more streams.
            assertEquals(protocol, 0, readAll(file.openStream(8192)).length);
            file.close();
            try {
                file.openStream(0);
                throw new AssertionError(protocol + ": a closed remote file opened a stream");
            } catch (IllegalStateException expected) {
            }
        }
    }

    /** A WebDAV server that sends a 13-byte body one byte each 5 s: the read takes over a minute. */
    @Test
    public void aWebDavDownloadThatTakesOverAMinuteIsReadWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread trickle = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).lines().filter(String::isEmpty).findFirst();
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 13\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    for (int i = 0; i < 13; i++) {
                        if (i > 0) Thread.sleep(5000);
                        out.write('a' + i);
                        out.flush();
                    }
                } catch (Exception ignored) {
                }
            });
            trickle.start();
            StorageConfig plain = new StorageConfig("webdav", "127.0.0.1", server.getLocalPort(), "selvi", "storage-pass-9", "/dav", "", "", false, false, "");
            try (InputStream in = new RemoteFile(plain, "/slow.txt", 13).openStream(0)) {
                assertEquals("abcdefghijklm", new String(readAll(in), StandardCharsets.US_ASCII));
            }
        }
    }

    @Test
    public void aFailedListingKeepsTheFolderAndOnlyWhatMayBeSentIsSelected() throws Exception {
        RemoteStorageDockerActivity docker = openDocker("", false);
        String id = save(docker, config("sftp"));
        RemoteStorageExplorerActivity explorer = openExplorer(docker, id);
        tap(explorer, "docs");

        // A folder that cannot be listed leaves the explorer where it was, with the error shown.
        explorer.navigateTo("/docs/missing");
        settle(explorer);
        assertEquals("/docs", explorer.getCurrentPath());
        assertEquals(Arrays.asList("inner", "readme.txt"), names(explorer));
        assertEquals(explorer.getString(R.string.storage_error), explorer.getStatusView().getText().toString());
        assertEquals(View.VISIBLE, explorer.getStatusView().getVisibility());

        // Casting takes media only: a text file is not selected, and with nothing selected the
        // button stays off.
        tap(explorer, "readme.txt");
        assertEquals(0, explorer.selectedPaths.size());
        assertEquals(false, explorer.getSendButton().isEnabled());

        // Sending takes any file; without a session that matches this screen's, nothing is sent
        // and the selection stays.
        RemoteStorageExplorerActivity sending = openExplorer(openDocker("no-such-session", true), id);
        tap(sending, "alpha.txt");
        tap(sending, "data.bin");
        assertEquals(Arrays.asList("/alpha.txt", "/data.bin"), new ArrayList<>(sending.selectedPaths));
        assertEquals(true, sending.getSendButton().isEnabled());
        sending.getSendButton().performClick();
        assertEquals(sending.getString(R.string.connect_first), ShadowToast.getTextOfLatestToast());
        assertEquals(2, sending.selectedPaths.size());
    }
}
