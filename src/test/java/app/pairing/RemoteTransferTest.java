package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.core.CoreClient;
import app.storage.remote.RemoteStorageWire;
import app.storage.remote.StorageConfig;
import app.transfer.TransferManager;
import app.transfer2.RoundedActionButton;
import com.selvivia.core.standin.CoreStandIn;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import com.selvivia.src.RemoteExplorerTest;
import com.selvivia.src.RemoteStorageDockerActivity;
import com.selvivia.src.RemoteStorageExplorerActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Remote files between the app, the device (the stand-in core's attached device) and the local
 * servers that .ci/servers.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteTransferTest {
    private MainActivity activity;
    private CoreClient core;
    private LanPeer peer;

    @Before
    public void startBehindTheCheck() throws Exception {
        RemoteExplorerTest.trustTheServers();
        activity = BehindTheCheck.launchWithSession();
        core = activity.getCoreSession();
    }

    /** Later tests get the JVM's own trust back. */
    @After
    public void trustTheServersNoMore() {
        RemoteExplorerTest.trustTheServersNoMore();
    }

    /** Presses the explorer's Send (Cast in cast mode) and lets the queue work; the protocol the device was asked about. */
    private String pressSend(RemoteStorageExplorerActivity explorer) throws Exception {
        explorer.getSendButton().performClick();
        activity.transferSession.executor.submit(() -> { }).get();
        settle();
        poll();
        poll();
        List<JSONObject> probes = sent("STORAGE_PROBE");
        return probes.get(probes.size() - 1).getJSONObject("payload").getString("protocol");
    }

    private void settle() throws Exception {
        BehindTheCheck.settle(activity);
    }

    private void poll() throws Exception {
        ClientSession session = activity.session;
        activity.getWorker().submit(() -> ClientSession.pollEvents(session)).get();
        settle();
    }

    /** Dials a device of its own (pairings outlive a core) and accepts the pairing prompt. */
    private void attachADevice() throws Exception {
        peer = new LanPeer(49628, UUID.randomUUID().toString(), "Living", "127.0.0.1");
        core.call("device.upsert", new JSONObject().put("deviceId", peer.id).put("name", peer.name)
                .put("host", peer.host).put("port", peer.port).put("role", "dst").put("ttlSeconds", 45));
        activity.session.peers = Collections.singletonList(peer);
        activity.connectToPeer(peer);
        settle();
        poll();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        poll();
    }

    /** The packets of one kind that went out on the session's connection, oldest first. */
    private List<JSONObject> sent(String type) throws Exception {
        List<JSONObject> packets = new ArrayList<>();
        for (JSONObject message : CoreStandIn.sent()) {
            JSONObject packet = message.getJSONObject("body").optJSONObject("packet");
            if (message.getString("connectionId").equals(activity.session.connectionId) && packet != null
                    && packet.getString("type").equals(type)) packets.add(packet);
        }
        return packets;
    }

    @Test
    public void chosenRemoteFilesAreOfferedToTheDeviceAsFileRemoteWithTheirConfigOneAfterAnother() throws Exception {
        String version = CoreClient.callWithoutParams(core, "core.info").getJSONObject("data").getString("version");
        new CoreReadyAction(activity, version, "id", "SelviVia_test", core).invoke();
        settle();
        attachADevice();
        assertTrue(activity.connected);

        // "Send from storage" on the Cast tab opens the storage screen for this session.
        for (RoundedActionButton button : RemoteExplorerTest.find(activity.getWindow().getDecorView(), RoundedActionButton.class, new ArrayList<>())) {
            if (button.getText().toString().equals(activity.getString(R.string.send_remote_storage))) button.performClick();
        }
        Intent storages = shadowOf(activity).getNextStartedActivity();
        RemoteStorageDockerActivity docker = Robolectric.buildActivity(RemoteStorageDockerActivity.class, storages).setup().get();
        int offered = 0;
        for (String protocol : RemoteExplorerTest.PROTOCOLS) {
            StorageConfig config = RemoteExplorerTest.config(protocol);
            RemoteStorageExplorerActivity explorer = RemoteExplorerTest.openExplorer(docker, RemoteExplorerTest.save(docker, config));
            String base = RemoteExplorerTest.base(protocol);
            if (protocol.equals("smb")) RemoteExplorerTest.tap(explorer, "files");
            RemoteExplorerTest.tap(explorer, "data.bin");
            RemoteExplorerTest.tap(explorer, "alpha.txt");
            assertEquals(protocol, List.of(RemoteExplorerTest.join(base, "data.bin"), RemoteExplorerTest.join(base, "alpha.txt")),
                    new ArrayList<>(explorer.selectedPaths));

            // The device is asked whether it takes the protocol, then offered the first file with
            // the storage it lies on (for SMB: the share the path named, and the path within it).
            assertEquals(protocol, pressSend(explorer));
            List<JSONObject> offers = sent("FILE_REMOTE");
            assertEquals(protocol, offered + 1, offers.size());
            JSONObject offer = offers.get(offered).getJSONObject("payload");
            StorageConfig storage = !protocol.equals("smb") ? config : new StorageConfig("smb", config.host, config.port,
                    config.username, config.password, "/", "files", "", true, false, "");
            assertEquals(protocol, RemoteStorageWire.encode(storage).toString(), offer.getJSONObject("storage").toString());
            assertEquals(protocol, "/data.bin", offer.getString("path"));
            assertEquals(protocol, 8192, offer.getLong("size"));
            assertEquals(protocol, "data.bin", offer.getString("name"));
            assertEquals(protocol, "application/octet-stream", offer.getString("mimeType"));
            assertEquals(protocol, activity.transferSession.currentId, offer.getString("transferId"));
            assertTrue(protocol, explorer.selectedPaths.isEmpty());

            // Once the device has the first file, the second is offered; the batch ends complete,
            // or (the first time) with the failed-files message when the device fails that one.
            deviceReports(offer, "complete");
            offers = sent("FILE_REMOTE");
            assertEquals(protocol, offered + 2, offers.size());
            offer = offers.get(offered + 1).getJSONObject("payload");
            assertEquals(protocol, "/alpha.txt", offer.getString("path"));
            assertEquals(protocol, 6, offer.getLong("size"));
            deviceReports(offer, offered == 0 ? "failed" : "complete");
            assertEquals(protocol, offered + 2, sent("FILE_REMOTE").size());
            assertEquals(protocol, activity.getString(offered == 0 ? R.string.storage_failed_files : R.string.file_complete),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(protocol, "", activity.transferSession.currentId);
            offered += 2;
        }
    }

    @Test
    public void aChosenRemoteMediaFileIsCastAsLoadRemoteWithItsConfigAndEndsAsTheDevicePlaysIt() throws Exception {
        String version = CoreClient.callWithoutParams(core, "core.info").getJSONObject("data").getString("version");
        new CoreReadyAction(activity, version, "id", "SelviVia_test", core).invoke();
        settle();
        attachADevice();

        // "Cast from storage" on the Cast tab opens the storage screen in cast mode for this session.
        for (RoundedActionButton button : RemoteExplorerTest.find(activity.getWindow().getDecorView(), RoundedActionButton.class, new ArrayList<>())) {
            if (button.getText().toString().equals(activity.getString(R.string.cast_remote_storage))) button.performClick();
        }
        Intent storages = shadowOf(activity).getNextStartedActivity();
        RemoteStorageDockerActivity docker = Robolectric.buildActivity(RemoteStorageDockerActivity.class, storages).setup().get();
        StorageConfig config = RemoteExplorerTest.config("sftp");
        RemoteStorageExplorerActivity explorer = RemoteExplorerTest.openExplorer(docker, RemoteExplorerTest.save(docker, config));
        RemoteExplorerTest.tap(explorer, "still.png");
        assertEquals(List.of("/still.png"), new ArrayList<>(explorer.selectedPaths));

        // The device is asked whether it takes the protocol, then told to load the file from the
        // storage it lies on; nothing is offered as a file to keep.
        assertEquals("sftp", pressSend(explorer));
        List<JSONObject> loads = sent("LOAD_REMOTE");
        assertEquals(1, loads.size());
        JSONObject load = loads.get(0).getJSONObject("payload");
        assertEquals(RemoteStorageWire.encode(config).toString(), load.getJSONObject("storage").toString());
        assertEquals("/still.png", load.getString("path"));
        assertEquals(469, load.getLong("size"));
        assertEquals("still.png", load.getString("name"));
        assertEquals("image/png", load.getString("mimeType"));
        assertEquals(activity.transferSession.currentId, load.getString("playId"));
        assertEquals(0, sent("FILE_REMOTE").size());
        assertTrue(explorer.selectedPaths.isEmpty());
        assertEquals(activity.getString(R.string.storage_sent), ShadowToast.getTextOfLatestToast());

        // The device plays it past the 60 s timeout, which does not stop it; it ends done, and the
        // batch complete. Cast again, a file the device fails to play ends it with failed files.
        devicePlays(load, "playing");
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        devicePlays(load, "ended");
        assertEquals(0, sent("STOP").size());
        assertEquals(activity.getString(R.string.storage_cast_complete), ShadowToast.getTextOfLatestToast());
        RemoteExplorerTest.tap(explorer, "still.png");
        pressSend(explorer);
        devicePlays(sent("LOAD_REMOTE").get(1).getJSONObject("payload"), "error");
        assertEquals(activity.getString(R.string.storage_failed_files), ShadowToast.getTextOfLatestToast());
        assertEquals("", activity.transferSession.currentId);
    }

    /** The device's file status for an offered file, as the receiving side sends it (StateListener). */
    private void deviceReports(JSONObject offer, String state) throws Exception {
        deviceDelivers("fileStatus", new JSONObject().put("transferId", offer.getString("transferId")).put("state", state)
                .put("received", offer.getLong("size")).put("size", offer.getLong("size")).put("name", offer.getString("name")));
    }

    /** The device's playback status for a file it was told to load. */
    private void devicePlays(JSONObject load, String state) throws Exception {
        deviceDelivers("playback", new JSONObject().put("mediaId", load.getString("mediaId")).put("playId", load.getString("playId"))
                .put("state", state).put("positionMs", 0).put("durationMs", 0).put("volume", 1.0));
    }

    private void deviceDelivers(String kind, JSONObject status) throws Exception {
        CoreStandIn.deliver(activity.session.connectionId, new JSONObject().put("kind", kind)
                .put("sessionId", activity.session.sessionId).put("state", status));
        poll();
        activity.transferSession.executor.submit(() -> { }).get();
        settle();
        poll();
        poll();
    }

    /** The receiving side, as HostFragment sets it up for the role "dst": a session that takes the
     *  device's commands and a TransferManager for the remote files it is offered. */
    private ClientSession receivingSide() throws Exception {
        String id = activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("id", null);
        core = new CoreClient("dst", id, "SelviVia_test", "cast");
        activity.setCoreSession(core);
        activity.session = new ClientSession(activity, "dst", id, "SelviVia_test", core, activity.getWorker(),
                new PairingEventHandler(activity), false);
        activity.eventListener = new TransferManager(activity, new StateCallback(activity));
        attachADevice();
        return activity.session;
    }

    /** The device sends a command; returns its request id. */
    private String deviceSends(ClientSession session, String type, JSONObject payload) throws Exception {
        String requestId = UUID.randomUUID().toString();
        CoreStandIn.deliver(session.connectionId, new JSONObject().put("kind", "command").put("packet", new JSONObject()
                .put("type", type).put("payload", payload).put("requestId", requestId).put("sessionId", session.sessionId)));
        return requestId;
    }

    /** A file of the SMB server offered as the sending side words it (StorageProber). */
    private static JSONObject remoteFile(String name, long size) throws Exception {
        StorageConfig smb = RemoteExplorerTest.config("smb");
        StorageConfig share = new StorageConfig("smb", smb.host, smb.port, smb.username, smb.password, "/", "files", "", true, false, "");
        String transferId = UUID.randomUUID().toString();
        return new JSONObject().put("storage", RemoteStorageWire.encode(share)).put("path", "/" + name)
                .put("size", size).put("name", name).put("mimeType", "application/octet-stream")
                .put("mediaId", transferId).put("transferId", transferId);
    }

    /** How the command was acknowledged: true, false, or null when it was not. */
    private static Boolean ack(String requestId) throws Exception {
        for (JSONObject message : CoreStandIn.sent()) {
            JSONObject body = message.getJSONObject("body");
            if (body.getString("kind").equals("ack") && body.getString("requestId").equals(requestId)) return body.getBoolean("ok");
        }
        return null;
    }

    /** The device's Downloads, as name to content. */
    private Map<String, byte[]> downloads() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        ContentResolver resolver = activity.getContentResolver();
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        try (Cursor row = resolver.query(downloads, new String[]{"_id", "_display_name"}, null, null, null)) {
            while (row.moveToNext()) {
                try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(downloads, row.getLong(0)))) {
                    files.put(row.getString(1), RemoteExplorerTest.readAll(in));
                }
            }
        }
        return files;
    }

    private void downloadsRun() throws Exception {
        poll();
        activity.eventListener.executor.submit(() -> { }).get();
        settle();
    }

    @Test
    public void aFileRemoteFromTheDeviceDownloadsTheFileFromTheServer() throws Exception {
        ClientSession session = receivingSide();
        String requestId = deviceSends(session, "FILE_REMOTE", remoteFile("data.bin", 8192));
        downloadsRun();

        // The device's command is acknowledged, and the file is downloaded from the server into
        // the device's Downloads under its offered name; its partial copy is gone.
        assertEquals(true, ack(requestId));
        assertEquals(null, activity.eventListener.currentJob);
        byte[] saved = downloads().get("data.bin");
        assertEquals(8192, saved.length);
        for (int i = 0; i < saved.length; i++) assertEquals("byte " + i, (byte) (i % 256), saved[i]);
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.endsWith(".part")).length);
    }

    @Test
    public void aSecondFileWaitsItsTurnAndACancelledOrShortFileIsNotSaved() throws Exception {
        ClientSession session = receivingSide();
        // The download worker is held, so the first file is still running when the rest arrive.
        CountDownLatch held = new CountDownLatch(1);
        activity.eventListener.executor.submit(() -> { held.await(); return null; });
        JSONObject first = remoteFile("data.bin", 8192);
        String running = deviceSends(session, "FILE_REMOTE", first);
        String second = deviceSends(session, "FILE_REMOTE", remoteFile("alpha.txt", 6));
        poll();
        assertEquals(true, ack(running));
        assertEquals(false, ack(second));
        String cancel = deviceSends(session, "FILE_CANCEL", new JSONObject().put("transferId", first.getString("transferId")));
        poll();
        assertEquals(true, ack(cancel));
        held.countDown();
        downloadsRun();
        assertEquals(null, activity.eventListener.currentJob);

        // A file the server holds less of than was offered fails as well.
        String shorter = deviceSends(session, "FILE_REMOTE", remoteFile("alpha.txt", 60));
        downloadsRun();
        assertEquals(true, ack(shorter));
        assertEquals(null, activity.eventListener.currentJob);
        assertEquals(0, downloads().size());
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.endsWith(".part")).length);
    }
}
