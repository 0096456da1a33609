package com.selvivia.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.callbacks.ExchangeBatch;
import app.callbacks.ExchangeFile;
import app.callbacks.FileExchangeSession;
import app.core.NativeCore;
import app.pairing.LanPeer;
import app.pairing.PeersFoundCallback;
import com.selvivia.core.standin.CoreStandIn;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The file exchange screen, opened from MainActivity's menu. The signature check refuses the core
 * there, so the tests of the exchange hand the screen its session themselves, as onCreate would
 * after the check. The device is not rebuilt: what it does is handed to the stand-in core as the
 * device would do it (dial in, acknowledge, report file states, offer files over HTTPS).
 */
@RunWith(RobolectricTestRunner.class)
public class FileExchangeTest {
    private ActivityController<FileExchangeActivity> controller;
    private FileExchangeActivity activity;
    private FileExchangeSession exchange;
    private final Set<String> earlier = new HashSet<>();
    private HttpsServer device;

    @After
    public void close() {
        if (controller != null && !controller.get().destroyed) controller.destroy();
        if (device != null) device.stop(0);
    }

    /** The user types a text in the text dialog and adds it. */
    private EditText typeText(String text) {
        ((View) activity.actionButtons.get(1)).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = RemoteExplorerTest.find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return input;
    }

    /** MainActivity's menu opens the exchange screen. */
    private FileExchangeActivity openFromMenu() throws Exception {
        NativeCore.load();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup header = (ViewGroup) main.getToolbarTitle().getParent();
        header.getChildAt(header.indexOfChild(main.getToolbarTitle()) + 1).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(main.getString(R.string.file_exchange), menu.getMenu().getItem(0).getTitle().toString());
        menu.getMenu().performIdentifierAction(menu.getMenu().getItem(0).getItemId(), 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(FileExchangeActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Opens the screen and hands it the exchange session that onCreate starts behind the check. */
    private void openBehindTheCheck() throws Exception {
        for (JSONObject sent : CoreStandIn.sent()) earlier.add(sent.getString("connectionId"));
        activity = openFromMenu();
        shadowOf(activity).resetIsFinishing();
        String id = activity.getSharedPreferences("device", 0).getString("id", null);
        String name = activity.getString(R.string.app_display_name) + "_"
                + activity.getSharedPreferences("device", 0).getString("nameSuffix", "");
        exchange = activity.exchange = new FileExchangeSession(activity, id, name, activity);
        activity.refreshBoard();
        await(() -> exchange.connection.retryCount > 0);
    }

    /** Lets the session's threads and the main looper run until the condition holds. */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            exchange.scheduler.submit(() -> { }).get();
            exchange.executor.submit(() -> { }).get();
            activity.executor.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("the exchange did not get there: " + exchange.batches + " sent " + CoreStandIn.sent());
    }

    private File file(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The user picks files in the document picker. */
    private void pick(File... files) throws Exception {
        ((View) activity.actionButtons.get(0)).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        await(() -> !activity.busy);
    }

    /** Discovery finds the device; the user taps it and answers its pairing code. */
    private void tap(LanPeer peer, boolean accept) throws Exception {
        new PeersFoundCallback(exchange.connection).invoke(Collections.singletonList(peer));
        await(() -> exchange.connection.peers.contains(peer));
        activity.deviceList.getChildAt(0).performClick();
        await(() -> activity.pairingDialog != null);
        activity.pairingDialog.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private LanPeer sendTo(String peerName) throws Exception {
        LanPeer peer = new LanPeer(49628, UUID.randomUUID().toString(), peerName, "127.0.0.1");
        tap(peer, true);
        await(() -> exchange.connection.sessionId.length() > 0);
        return peer;
    }

    /** What this test's exchange sent to devices (earlier tests' cores are still open). */
    private List<JSONObject> sent(String kind, String type) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject sent : CoreStandIn.sent()) {
            if (earlier.contains(sent.getString("connectionId"))) continue;
            JSONObject body = sent.getJSONObject("body");
            if (kind.equals(body.getString("kind")) && (type == null || type.equals(body.getJSONObject("packet").getString("type")))) {
                found.add(body);
            }
        }
        return found;
    }

    /** The device reports the state of the file it is receiving from the exchange. */
    private void report(JSONObject offer, String state, long received) throws Exception {
        CoreStandIn.deliver(exchange.connection.connectionId, new JSONObject().put("kind", "fileStatus")
                .put("sessionId", exchange.connection.sessionId).put("state", new JSONObject()
                        .put("transferId", offer.getString("transferId")).put("state", state)
                        .put("received", received).put("size", offer.getLong("size"))));
    }

    /** The text of the row the screen shows for the file (the section is expanded first). */
    private String row(ExchangeFile file) {
        ExchangeBatch batch = null;
        for (Object item : exchange.batches) {
            if (((ExchangeBatch) item).files.contains(file)) batch = (ExchangeBatch) item;
        }
        if (!Boolean.TRUE.equals(activity.lastSelectedKeys.get(batch.incoming))) {
            ((View) ((TextView) activity.batchHeaders.get(batch.incoming)).getParent()).performClick();
        }
        kotlin.Pair<?, ?> row = (kotlin.Pair<?, ?>) activity.itemViews.get(batch.exchangeId + ":" + file.id);
        return ((TextView) row.getFirst()).getText().toString();
    }


    /** The chosen save folder: a document tree of the storage provider, as the folder picker returns it. */
    private File chooseFolder() throws Exception {
        FolderProvider.root = Files.createTempDirectory("chosen").toFile();
        FolderProvider.created.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderProvider.AUTHORITY;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root");
        app.pairing.FileSaver.getPreferences(activity).edit().putString("directory", tree.toString()).commit();
        return FolderProvider.root;
    }

    /**
     * The device serves its files over HTTPS with its own certificate: /media/ok the content,
     * /media/slow part of it until held is released, anything else 404. Returns the certificate's
     * SHA-256 fingerprint.
     */
    private String serve(byte[] content, CountDownLatch held) throws Exception {
        File store = File.createTempFile("device", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "device", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=device",
                "-validity", "30", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "device")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "device".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "device".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        device = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.setHttpsConfigurator(new HttpsConfigurator(tls));
        device.createContext("/media/", request -> {
            String path = request.getRequestURI().getPath();
            if (!path.equals("/media/ok") && !path.equals("/media/slow")) {
                request.sendResponseHeaders(404, -1);
                request.close();
                return;
            }
            request.sendResponseHeaders(200, content.length);
            try (OutputStream out = request.getResponseBody()) {
                if (path.equals("/media/slow")) {
                    out.write(content, 0, 1);
                    out.flush();
                    held.await(30, TimeUnit.SECONDS);
                    out.write(content, 1, content.length - 1);
                } else {
                    out.write(content);
                }
            } catch (Exception ignored) {
            }
        });
        device.start();
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("device").getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The device dials the exchange; the user accepts its pairing code. Returns the connection. */
    private String dialIn(String fingerprint) throws Exception {
        String connection = CoreStandIn.dial(exchange.connection.retryCount, UUID.randomUUID().toString(), "Tablet",
                "127.0.0.1", fingerprint);
        await(() -> activity.pairingDialog != null);
        activity.pairingDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> exchange.remoteState != null);
        return connection;
    }

    /** The device sends a command; returns its request id. */
    private String command(String connection, String type, JSONObject payload) throws Exception {
        String requestId = UUID.randomUUID().toString();
        CoreStandIn.deliver(connection, new JSONObject().put("kind", "command").put("packet", new JSONObject()
                .put("type", type).put("payload", payload).put("requestId", requestId)
                .put("sessionId", exchange.connection.sessionId)));
        return requestId;
    }

    private JSONObject offer(String transferId, String batchId, int count, int index, String name, int size, String path) throws Exception {
        return new JSONObject().put("transferId", transferId).put("batchId", batchId).put("batchCount", count)
                .put("batchIndex", index).put("name", name).put("mimeType", "image/jpeg").put("size", size)
                .put("url", "https://127.0.0.1:" + device.getAddress().getPort() + path).put("text", false);
    }

    private boolean answered(String requestId, boolean ok) throws Exception {
        for (JSONObject ack : sent("ack", null)) {
            if (requestId.equals(ack.getString("requestId")) && ack.getBoolean("ok") == ok) return true;
        }
        return false;
    }

    private List<String> states(String transferId) throws Exception {
        List<String> states = new ArrayList<>();
        for (JSONObject status : sent("fileStatus", null)) {
            if (transferId.equals(status.getJSONObject("state").getString("transferId"))) {
                states.add(status.getJSONObject("state").getString("state"));
            }
        }
        return states;
    }

    private static List<String> names(File folder) {
        List<String> names = new ArrayList<>();
        for (File file : folder.listFiles()) names.add(file.getName());
        return names;
    }

    @Test
    public void theScreenShowsTheSignatureRejectionAndCloses() throws Exception {
        FileExchangeActivity screen = openFromMenu();
        assertEquals(screen.getString(R.string.signature_rejected), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertNull(screen.exchange);
    }

    @Test
    public void aBatchOfTwoFilesGoesOutFileByFileShowingEachState() throws Exception {
        openBehindTheCheck();
        pick(file("notes.txt", "hello"), file("photo.jpg", "0123456"));
        ExchangeBatch batch = (ExchangeBatch) exchange.batches.get(0);
        assertEquals(2, batch.files.size());
        ExchangeFile first = batch.files.get(0);
        ExchangeFile second = batch.files.get(1);
        assertEquals(activity.getString(R.string.exchange_ready_batch, 2), activity.targetHint.getText().toString());

        LanPeer peer = sendTo("Kitchen");
        await(() -> sent("command", "FILE_OFFER").size() == 1);
        JSONObject offer = sent("command", "FILE_OFFER").get(0).getJSONObject("packet").getJSONObject("payload");
        assertEquals("notes.txt", offer.getString("name"));
        assertEquals(5, offer.getLong("size"));
        assertEquals(0, offer.getInt("batchIndex"));
        assertEquals(2, offer.getInt("batchCount"));
        assertTrue(offer.getString("url").startsWith("https://127.0.0.1:"));
        // The device accepted the offer: the file waits for the device, the next one is pending.
        assertEquals(peer.name, batch.peer);
        assertTrue(row(first).endsWith(activity.getString(R.string.exchange_waiting)));
        assertTrue(row(second).endsWith(activity.getString(R.string.exchange_pending)));

        report(offer, "receiving", 2);
        await(() -> "receiving".equals(first.state));
        assertTrue(row(first).endsWith(activity.getString(R.string.file_receiving)));
        report(offer, "complete", 5);
        await(() -> sent("command", "FILE_OFFER").size() == 2);
        assertTrue(row(first).endsWith(activity.getString(R.string.file_complete)));
        JSONObject next = sent("command", "FILE_OFFER").get(1).getJSONObject("packet").getJSONObject("payload");
        assertEquals("photo.jpg", next.getString("name"));
        assertEquals(1, next.getInt("batchIndex"));
        assertEquals(offer.getString("batchId"), next.getString("batchId"));

        report(next, "complete", 7);
        await(() -> !exchange.connected);
        assertTrue(row(second).endsWith(activity.getString(R.string.file_complete)));
        String header = ((TextView) activity.batchHeaders.get(false)).getText().toString();
        assertEquals(activity.getString(R.string.exchange_sent_batch, 2, 2, activity.formatFileSize(12)), header);
    }

    @Test
    public void anOfferTheDeviceRefusesOrAPairingTheUserDeclinesFailsTheBatch() throws Exception {
        openBehindTheCheck();
        pick(file("report.pdf", "%PDF-1.4"));
        ExchangeFile file = ((ExchangeBatch) exchange.batches.get(0)).files.get(0);
        LanPeer peer = new LanPeer(49628, UUID.randomUUID().toString(), "Hall", "127.0.0.1");
        CoreStandIn.answer(peer.id, false);
        tap(peer, true);
        await(() -> "failed".equals(file.state) && !exchange.connected);
        assertEquals(activity.getString(R.string.control_failed, "FILE_OFFER"), ShadowToast.getTextOfLatestToast());
        assertTrue(row(file).endsWith(activity.getString(R.string.file_failed)));

        // The user declines the pairing code of the next device: nothing goes out.
        tap(new LanPeer(49628, UUID.randomUUID().toString(), "Garage", "127.0.0.1"), false);
        await(() -> "failed".equals(file.state) && !exchange.connected);
        assertEquals(1, sent("command", "FILE_OFFER").size());
    }

    @Test
    public void aTextFromTheTextDialogGoesOutAsATextFile() throws Exception {
        openBehindTheCheck();
        EditText input = typeText("  ");
        assertEquals(activity.getString(R.string.exchange_text_empty), input.getError().toString());
        input.setText("Meet at 8");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !exchange.batches.isEmpty());
        ExchangeFile text = ((ExchangeBatch) exchange.batches.get(0)).files.get(0);

        sendTo("Desk");
        await(() -> sent("command", "FILE_OFFER").size() == 1);
        JSONObject offer = sent("command", "FILE_OFFER").get(0).getJSONObject("packet").getJSONObject("payload");
        assertTrue(offer.getBoolean("text"));
        assertEquals("text/plain", offer.getString("mimeType"));
        assertEquals(text.name, offer.getString("name"));
        assertTrue(text.name.endsWith(".txt"));
        assertEquals("Meet at 8".length(), offer.getLong("size"));
        assertEquals("Meet at 8", new String(Files.readAllBytes(new File(Uri.parse(text.uri).getPath()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aPullToRefreshThatFindsNothingNewStopsItsSpinner() throws Exception {
        openBehindTheCheck();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refresh = activity.refreshLayout;
        java.lang.reflect.Field listener = refresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        await(() -> true);
        assertTrue(refresh.isRefreshing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void theExchangeResetsAfter150SecondsWithoutActivity() throws Exception {
        openBehindTheCheck();
        pick(file("song.mp3", "ID3....."));
        ExchangeFile file = ((ExchangeBatch) exchange.batches.get(0)).files.get(0);
        sendTo("Bedroom");
        await(() -> "waiting".equals(file.state));
        ShadowLooper.idleMainLooper(149, TimeUnit.SECONDS);
        assertEquals("waiting", file.state);
        assertTrue(exchange.connected);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("failed", file.state);
        await(() -> !exchange.connected);
        assertEquals(activity.getString(R.string.exchange_ready_batch, 1), activity.targetHint.getText().toString());
    }

    @Test
    public void anOfferedFileIsSavedToTheChosenFolderThroughAPartFileAndAFailingOneLeavesNone() throws Exception {
        openBehindTheCheck();
        File folder = chooseFolder();
        byte[] photo = "JFIF photo bytes".getBytes(StandardCharsets.UTF_8);
        String connection = dialIn(serve(photo, new CountDownLatch(0)));

        String first = command(connection, "FILE_OFFER", offer("t-1", "b-1", 2, 0, "holiday.jpg", photo.length, "/media/ok"));
        await(() -> answered(first, true) && states("t-1").contains("complete"));
        ExchangeBatch batch = exchange.incomingBatch;
        ExchangeFile received = batch.files.get(0);
        assertEquals("complete", received.state);
        assertTrue(FolderProvider.created.get(0).matches("\\.selvivia-receiving-.*\\.part"));
        assertEquals(Collections.singletonList("holiday.jpg"), names(folder));
        assertEquals("JFIF photo bytes", new String(Files.readAllBytes(new File(folder, "holiday.jpg").toPath()), StandardCharsets.UTF_8));
        assertTrue(row(received).endsWith(activity.getString(R.string.exchange_receive_success)));
        assertEquals(activity.getString(R.string.exchange_received_batch, 1, 1, activity.formatFileSize(photo.length)),
                ((TextView) activity.batchHeaders.get(true)).getText().toString());
        ((TextView) ((kotlin.Pair<?, ?>) activity.itemViews.get(batch.exchangeId + ":t-1")).getFirst()).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(received.uri, view.getData().toString());
        assertEquals("image/jpeg", view.getType());

        String second = command(connection, "FILE_OFFER", offer("t-2", "b-1", 2, 1, "beach.jpg", photo.length, "/media/gone"));
        await(() -> answered(second, true) && states("t-2").contains("failed"));
        await(() -> "failed".equals(batch.files.get(1).state) && !exchange.connected);
        assertEquals(Collections.singletonList("holiday.jpg"), names(folder));
        assertTrue(row(batch.files.get(1)).endsWith(activity.getString(R.string.file_failed)));
    }

    @Test
    public void aFileTheDeviceCancelsStopsAndLeavesNoFile() throws Exception {
        openBehindTheCheck();
        File folder = chooseFolder();
        CountDownLatch held = new CountDownLatch(1);
        String connection = dialIn(serve(new byte[256 * 1024], held));
        try {
            command(connection, "FILE_OFFER", offer("t-3", "b-2", 1, 0, "movie.jpg", 256 * 1024, "/media/slow"));
            await(() -> states("t-3").contains("receiving"));
            ExchangeFile file = exchange.incomingBatch.files.get(0);
            String cancel = command(connection, "FILE_CANCEL", new JSONObject().put("transferId", "t-3"));
            await(() -> answered(cancel, true) && states("t-3").contains("failed"));
            await(() -> "failed".equals(file.state));
            assertEquals(Collections.emptyList(), names(folder));
            assertEquals(0, exchange.offerReceiver.stagingDir.listFiles().length);
        } finally {
            held.countDown();
        }
    }

    @Test
    public void aFileTheUserCancelsWhileItGoesOutStopsTheExchange() throws Exception {
        openBehindTheCheck();
        pick(file("draft.txt", "draft"), file("final.txt", "final"));
        ExchangeBatch batch = (ExchangeBatch) exchange.batches.get(0);
        ExchangeFile first = batch.files.get(0);
        ExchangeFile second = batch.files.get(1);
        sendTo("Study");
        await(() -> "waiting".equals(first.state));
        row(first);
        TextView label = (TextView) ((kotlin.Pair<?, ?>) activity.itemViews.get(batch.exchangeId + ":" + first.id)).getFirst();
        ((ViewGroup) label.getParent()).getChildAt(1).performClick();
        activity.pairingDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !exchange.connected);
        assertEquals(Collections.singletonList(second), batch.files);
        assertEquals("failed", second.state);
        assertEquals(1, sent("command", "FILE_OFFER").size());
        assertEquals(activity.getString(R.string.exchange_ready_batch, 1), activity.targetHint.getText().toString());
    }

    @Test
    public void aFileGoneBeforeItsTurnFailsTheExchangeWithAMessage() throws Exception {
        openBehindTheCheck();
        File gone = file("gone.txt", "soon gone");
        pick(gone);
        ExchangeFile file = ((ExchangeBatch) exchange.batches.get(0)).files.get(0);
        assertTrue(gone.delete());
        tap(new LanPeer(49628, UUID.randomUUID().toString(), "Attic", "127.0.0.1"), true);
        await(() -> "failed".equals(file.state) && !exchange.connected);
        assertEquals(activity.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("command", "FILE_OFFER").size());
    }

    @Test
    public void offersOutOfOrderOrFromAnotherBatchOrMislabelledTextAndCommandsTheCoreRefusesAreRefused() throws Exception {
        openBehindTheCheck();
        chooseFolder();
        byte[] photo = "photo".getBytes(StandardCharsets.UTF_8);
        String connection = dialIn(serve(photo, new CountDownLatch(0)));
        // A command the core does not accept (it names no type) is answered no.
        String untyped = command(connection, "", new JSONObject());
        await(() -> answered(untyped, false) || answered(untyped, true));
        assertTrue(answered(untyped, false));
        // The first offer of a batch must have index 0; a refused first offer opens no batch.
        assertTrue(refused(connection, offer("t-5", "b-5", 2, 1, "second.jpg", photo.length, "/media/ok")));
        assertTrue(refused(connection, offer("t-5", "b-5", 2, 0, "note.txt", photo.length, "/media/ok").put("text", true)));
        String first = command(connection, "FILE_OFFER", offer("t-6", "b-6", 3, 0, "one.jpg", photo.length, "/media/ok"));
        await(() -> answered(first, true) && states("t-6").contains("complete"));
        // Later offers must continue the same batch, in order, with the same count and a new id.
        assertTrue(refused(connection, offer("t-7", "b-7", 3, 1, "other.jpg", photo.length, "/media/ok")));
        assertTrue(refused(connection, offer("t-7", "b-6", 3, 2, "skipped.jpg", photo.length, "/media/ok")));
        assertTrue(refused(connection, offer("t-7", "b-6", 2, 1, "recounted.jpg", photo.length, "/media/ok")));
        assertTrue(refused(connection, offer("t-6", "b-6", 3, 1, "again.jpg", photo.length, "/media/ok")));
        // A text must be text/plain.
        assertTrue(refused(connection, offer("t-7", "b-6", 3, 1, "note.txt", photo.length, "/media/ok").put("text", true)));
        assertEquals(1, exchange.incomingBatch.files.size());
        String next = command(connection, "FILE_OFFER", offer("t-7", "b-6", 3, 1, "two.jpg", photo.length, "/media/ok"));
        await(() -> answered(next, true) && states("t-7").contains("complete"));
        assertEquals(2, exchange.incomingBatch.files.size());
    }

    private boolean refused(String connection, JSONObject offer) throws Exception {
        String requestId = command(connection, "FILE_OFFER", offer);
        await(() -> answered(requestId, false) || answered(requestId, true));
        return answered(requestId, false);
    }

    @Test
    public void pickedFilesJoinTheOpenBatchOnceAndAtMost28AndClearDropsThem() throws Exception {
        openBehindTheCheck();
        File a = file("a.txt", "a");
        pick(a, file("b.txt", "b"));
        pick(a, file("c.txt", "c"));
        ExchangeBatch batch = (ExchangeBatch) exchange.batches.get(0);
        assertEquals(1, exchange.batches.size());
        assertEquals(3, batch.files.size());
        File[] many = new File[26];
        for (int i = 0; i < many.length; i++) many[i] = file("many" + i + ".txt", "m");
        pick(many);
        assertEquals(activity.getString(R.string.exchange_limit, "28"), ShadowToast.getTextOfLatestToast());
        assertEquals(3, batch.files.size());
        // The album picker hands back its picks as a list of URIs.
        ((View) activity.actionButtons.get(2)).performClick();
        Intent albums = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumPickerActivity.class.getName(), albums.getComponent().getClassName());
        assertTrue(albums.getBooleanExtra("fileExchange", false));
        ArrayList<String> uris = new ArrayList<>();
        for (int i = 0; i < 25; i++) uris.add(Uri.fromFile(many[i]).toString());
        shadowOf(activity).receiveResult(albums, Activity.RESULT_OK, new Intent().putStringArrayListExtra("uris", uris));
        await(() -> !activity.busy);
        assertEquals(28, batch.files.size());

        // The card's clear button, once confirmed, drops the batch.
        ((ViewGroup) activity.cardsContainer.getChildAt(0)).getChildAt(1).performClick();
        activity.pairingDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> exchange.batches.isEmpty());
        assertEquals(0, activity.cardsContainer.getChildCount());
        assertEquals(activity.getString(R.string.exchange_choose_batch), activity.targetHint.getText().toString());
    }

    @Test
    public void leavingDuringATransferAsksThenEndsTheSessionAndDropsTheTextCopies() throws Exception {
        openBehindTheCheck();
        typeText("See you");
        await(() -> !exchange.batches.isEmpty());
        ExchangeFile text = ((ExchangeBatch) exchange.batches.get(0)).files.get(0);
        sendTo("Porch");
        await(() -> "waiting".equals(text.state));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.pairingDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(exchange.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(exchange.scheduler.awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(new File(Uri.parse(text.uri).getPath()).exists());
        try {
            exchange.client.call("core.info", new JSONObject());
            throw new AssertionError("the exchange's core is still open");
        } catch (IllegalStateException closed) {
            assertEquals("CORE_CLOSED", closed.getMessage());
        }
    }
}
