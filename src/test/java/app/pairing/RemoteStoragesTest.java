package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.core.CoreClient;
import app.storage.remote.StorageConfig;
import app.transfer.AndroidKeyStoreForTests;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import com.selvivia.src.RemoteExplorerTest;
import com.selvivia.src.RemoteStorageDockerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The saved remote storages, behind the signature check: MainActivity (connected to a device) opens
 * RemoteStorageDockerActivity, whose dialogs save storages against the local servers that
 * .ci/servers.sh starts. AndroidKeyStore: see AndroidKeyStoreForTests.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteStoragesTest {
    private static final String SERVERS = "/srv/selvivia-test";
    private static final String USER = "selvi";
    private static final String PASSWORD = "storage-pass-9";

    private MainActivity main;
    private RemoteStorageDockerActivity docker;
    private LanPeer peer;

    @BeforeClass
    public static void trustTheServersCertificate() {
        // FTPS and WebDAV check the server against the JVM's default trust store.
        System.setProperty("javax.net.ssl.trustStore", SERVERS + "/tls/truststore.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterClass
    public static void forgetTheTrustStore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    @Before
    public void openTheStoragesFromAConnectedMainScreen() throws Exception {
        AndroidKeyStoreForTests.install();
        main = BehindTheCheck.launchWithSession();
        CoreClient core = main.getCoreSession();
        peer = new LanPeer(49628, UUID.randomUUID().toString(), "Storage peer", "127.0.0.1");
        core.call("device.upsert", new JSONObject().put("deviceId", peer.id).put("name", peer.name)
                .put("host", peer.host).put("port", peer.port).put("role", "dst").put("ttlSeconds", 45));
        main.session.peers = Collections.singletonList(peer);
        main.connectToPeer(peer);
        poll();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        poll();
        main.refreshStatus();
        BehindTheCheck.settle(main);

        only(main.getWindow().getDecorView(), Button.class,
                b -> main.getString(R.string.cast_remote_storage).contentEquals(b.getText())).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RemoteStorageDockerActivity.class.getName(), opened.getComponent().getClassName());
        docker = Robolectric.buildActivity(RemoteStorageDockerActivity.class, opened).setup().get();
        storageWork();
    }

    private void poll() throws Exception {
        BehindTheCheck.settle(main);
        main.getWorker().submit(() -> ClientSession.pollEvents(main.session)).get();
        BehindTheCheck.settle(main);
    }

    /** Runs what the storage screen queued on its executor, and what that posted to the main thread. */
    private void storageWork() throws Exception {
        for (int i = 0; i < 3; i++) {
            docker.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** The add button, then the protocol's row; for SMB the scan dialog opens first. */
    private AlertDialog openAddDialog(String protocol) {
        docker.getWindow().getDecorView().findViewWithTag("storage_add").performClick();
        String label = docker.getString(RemoteStorageDockerActivity.STORAGE_LABEL_IDS.get(RemoteStorageDockerActivity.PROTOCOLS.indexOf(protocol)));
        only(latestDialog().getWindow().getDecorView(), Button.class, b -> label.contentEquals(b.getText())).performClick();
        ShadowLooper.idleMainLooper();
        return latestDialog();
    }

    private static EditText field(AlertDialog form, int label) {
        return form.getWindow().getDecorView().findViewWithTag("storage_field_" + label);
    }

    /** Fills the storage form (host, port, user, password, name and the extra a case needs) and presses Save. */
    private AlertDialog fillAndSave(AlertDialog form, Map<Integer, String> values, boolean implicitTls) throws Exception {
        if (implicitTls) {
            only(form.getWindow().getDecorView(), CheckBox.class,
                    c -> docker.getString(R.string.storage_implicit).contentEquals(c.getText())).setChecked(true);
        }
        for (Map.Entry<Integer, String> value : values.entrySet()) field(form, value.getKey()).setText(value.getValue());
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        storageWork();
        return form;
    }

    /** One case per server: the form's values (the port field keeps its default where it fits). */
    private static List<Object[]> servers(String password) throws Exception {
        List<Object[]> cases = new ArrayList<>();
        // No name for SMB: the NetBIOS name of the server names it.
        cases.add(new Object[]{"smb", false, form("127.0.0.1", null, password, "")});
        cases.add(new Object[]{"ftp", false, form("127.0.0.1", null, password, "FTP files")});
        cases.add(new Object[]{"ftps", false, form("127.0.0.1", null, password, "FTPS explicit")});
        cases.add(new Object[]{"ftps", true, form("127.0.0.1", null, password, "FTPS implicit")});
        Map<Integer, String> sftp = form("127.0.0.1", "2222", password, "SFTP files");
        sftp.put(R.string.storage_pin, RemoteExplorerTest.sshPin());
        cases.add(new Object[]{"sftp", false, sftp});
        cases.add(new Object[]{"webdav", false, form("127.0.0.1:8443/dav", null, password, "WebDAV files")});
        return cases;
    }

    private static Map<Integer, String> form(String host, String port, String password, String name) {
        Map<Integer, String> values = new HashMap<>();
        values.put(R.string.storage_host, host);
        if (port != null) values.put(R.string.storage_port, port);
        values.put(R.string.storage_user, USER);
        values.put(R.string.storage_password, password);
        values.put(R.string.storage_name, name);
        return values;
    }

    /** The form's status line, the last view of the form. */
    private static String status(AlertDialog form) {
        ViewGroup formLayout = (ViewGroup) field(form, R.string.storage_host).getParent().getParent();
        return ((TextView) formLayout.getChildAt(formLayout.getChildCount() - 1)).getText().toString();
    }

    private File[] storedFiles() {
        File[] files = docker.getRepository().storageDir.listFiles();
        return files == null ? new File[0] : files;
    }

    /** The add form of a protocol; for SMB, past the scan dialog (the server entered by hand). */
    private AlertDialog openForm(String protocol) throws Exception {
        AlertDialog form = openAddDialog(protocol);
        if (!protocol.equals("smb")) return form;
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return latestDialog();
    }

    @Test
    public void savingAStorageTestsTheServerStoresItEncryptedAndListsIt() throws Exception {
        for (Object[] server : servers(PASSWORD)) {
            String protocol = (String) server[0];
            @SuppressWarnings("unchecked") Map<Integer, String> values = (Map<Integer, String>) server[2];
            AlertDialog form = openForm(protocol);
            fillAndSave(form, values, (Boolean) server[1]);
            String name = protocol.equals("smb") ? "SELVIVIATEST" : values.get(R.string.storage_name);
            assertFalse(name + ": " + status(form), form.isShowing());

            RemoteStorageDockerActivity.SavedStorage saved = null;
            for (RemoteStorageDockerActivity.SavedStorage s : docker.savedStorages) if (s.name.equals(name)) saved = s;
            assertNotNull(name + " is listed", saved);
            assertEquals(protocol, saved.protocol);
            // Stored encrypted: neither the password nor the host is in the file; the store reads it back.
            byte[] blob = Files.readAllBytes(new File(docker.getRepository().storageDir, saved.id + ".bin").toPath());
            String raw = new String(blob, StandardCharsets.ISO_8859_1);
            assertFalse(raw.contains(PASSWORD) || raw.contains("127.0.0.1"));
            StorageConfig config = docker.getRepository().readEntry(saved.id);
            assertEquals(PASSWORD, config.password);
            assertEquals(USER, config.username);
            assertEquals("127.0.0.1", config.host);
        }
        assertEquals(6, docker.gridView.getAdapter().getCount());
        assertEquals(View.GONE, docker.emptyView.getVisibility());
        assertEquals(8443, docker.getRepository().readEntry(docker.savedStorages.get(5).id).port);
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsSaved() throws Exception {
        for (Object[] server : servers("wrong-pass")) {
            String protocol = (String) server[0];
            @SuppressWarnings("unchecked") Map<Integer, String> values = (Map<Integer, String>) server[2];
            AlertDialog form = openForm(protocol);
            fillAndSave(form, values, (Boolean) server[1]);
            assertTrue(protocol, form.isShowing());
            assertTrue(form.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            assertEquals(protocol, docker.getString(R.string.storage_error), status(form));
            form.dismiss();
        }
        assertEquals(0, storedFiles().length);
        assertTrue(docker.getPreferences().getAll().isEmpty());
        assertEquals(0, docker.gridView.getAdapter().getCount());
        assertEquals(View.VISIBLE, docker.emptyView.getVisibility());
    }

    @Test
    public void aSavedStorageIsRenamedAndDeleted() throws Exception {
        fillAndSave(openAddDialog("ftp"), form("127.0.0.1", null, PASSWORD, "Old name"), false);
        GridView grid = docker.gridView;
        assertEquals("Old name", docker.savedStorages.get(0).name);

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        only(latestDialog().getWindow().getDecorView(), Button.class,
                b -> docker.getString(R.string.storage_rename).contentEquals(b.getText())).performClick();
        AlertDialog rename = latestDialog();
        EditText input = only(rename.getWindow().getDecorView(), EditText.class, e -> true);
        assertEquals("Old name", input.getText().toString());
        input.setText("  ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(rename.isShowing());
        assertEquals(docker.getString(R.string.storage_invalid), String.valueOf(input.getError()));
        input.setText(" New name ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        storageWork();
        assertFalse(rename.isShowing());
        assertEquals("New name", docker.savedStorages.get(0).name);

        String id = docker.savedStorages.get(0).id;
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        only(latestDialog().getWindow().getDecorView(), Button.class,
                b -> docker.getString(R.string.storage_delete).contentEquals(b.getText())).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        storageWork();
        assertEquals(0, docker.savedStorages.size());
        assertFalse(new File(docker.getRepository().storageDir, id + ".bin").exists());
        assertFalse(docker.getPreferences().contains(id));
        assertEquals(View.VISIBLE, docker.emptyView.getVisibility());
    }

    @Test
    public void theSmbScanFindsTheSambaServerOnTheLoopedNetworkAndNamesIt() throws Exception {
        AlertDialog scan = openAddDialog("smb");
        storageWork();
        // .ci/servers.sh loops 10.203.0.0/30 on a veth pair; both of its hosts are this machine.
        // A row per answering host: "NAME (address)"; tapping one opens the SMB form for that address.
        TextView row = only(scan.getWindow().getDecorView(), TextView.class,
                t -> t.getText().toString().equals("SELVIVIATEST (10.203.0.2)"));
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(scan.isShowing());
        assertEquals("10.203.0.2", field(latestDialog(), R.string.storage_host).getText().toString());
    }

    /** The one view of the type under root that matches. */
    private static <T extends View> T only(View root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        collect(root, type, match, found);
        assertEquals("views matching under " + root, 1, found.size());
        return found.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, Predicate<T> match, List<T> found) {
        if (type.isInstance(view) && match.test(type.cast(view))) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, match, found);
        }
    }
}
