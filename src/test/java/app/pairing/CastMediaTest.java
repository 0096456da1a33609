package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.callbacks.ClickAction;
import app.callbacks.MainActionClickListener;
import app.callbacks.MainActivityClickListener;
import app.core.CoreClient;
import app.media.ControlClickListener;
import com.selvivia.core.standin.CoreStandIn;
import com.selvivia.src.AlbumPickerActivity;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Casting and sending media behind the signature check: the Cast tab's pickers, the core's media
 * registry and grants, the transfer list and the commands that go out to the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CastMediaTest {
    private MainActivity activity;
    private File folder;

    @Before
    public void connect() throws Exception {
        MediaFiles.install();
        folder = Files.createTempDirectory("picked").toFile();
        activity = connected();
    }

    /** MainActivity behind the check, its transport started and attached to a device. */
    static MainActivity connected() throws Exception {
        MainActivity activity = BehindTheCheck.launchWithSession();
        CoreClient core = activity.getCoreSession();
        new CoreReadyAction(activity, CoreStandIn.VERSION, "id", "SelviVia_test", core).invoke();
        LanPeer peer = new LanPeer(49628, UUID.randomUUID().toString(), "Living", "127.0.0.1");
        core.call("device.upsert", new JSONObject().put("deviceId", peer.id).put("name", peer.name)
                .put("host", peer.host).put("port", peer.port).put("role", "dst").put("ttlSeconds", 45));
        activity.session.peers = Collections.singletonList(peer);
        activity.connectToPeer(peer);
        waitFor(activity, () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity, () -> activity.connected);
        activity.selectTab(1);
        return activity;
    }

    /** Lets the worker, the imports and the main looper run until condition holds (5 s at most). */
    static void waitFor(MainActivity activity, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            activity.getWorker().submit(() -> { }).get();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View clickable(View root, Predicate<View.OnClickListener> test) {
        return find(root, view -> {
            View.OnClickListener listener = shadowOf(view).getOnClickListener();
            return listener != null && test.test(listener);
        });
    }

    static void clickAction(MainActivity activity, int label) {
        clickable(activity.getWindow().getDecorView(), listener -> listener instanceof MainActivityClickListener
                && ((MainActivityClickListener) listener).mode == 0
                && ((MainActivityClickListener) listener).actionId == label).performClick();
    }

    /** Payloads of the commands of type that went out to the device in this activity's session. */
    static List<JSONObject> sent(MainActivity activity, String type) {
        String sessionId = activity.lastState.optString("sessionId");
        List<JSONObject> payloads = new ArrayList<>();
        for (JSONObject entry : CoreStandIn.sent()) {
            JSONObject packet = entry.optJSONObject("body").optJSONObject("packet");
            if (packet != null && type.equals(packet.optString("type")) && sessionId.equals(packet.optString("sessionId"))) {
                payloads.add(packet.optJSONObject("payload"));
            }
        }
        return payloads;
    }

    static boolean registered(MainActivity activity, String mediaId) throws Exception {
        return activity.getCoreSession().call("media.grant", new JSONObject().put("mediaId", mediaId)
                .put("ttlSeconds", 1)).getBoolean("ok");
    }

    private void sendTwoPickedFiles(Uri first, Uri second) throws Exception {
        clickAction(activity, R.string.send_files);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        waitFor(activity, () -> activity.progressViews.size() == 2 && !sent(activity, "FILE_OFFER").isEmpty());
    }

    @Test
    public void sendingTwoPickedFilesRegistersGrantsListsAndOffersThem() throws Exception {
        Uri docs = Uri.parse("content://documents/document");
        sendTwoPickedFiles(MediaFiles.add(docs, 1, folder, "report.pdf", "application/pdf", 3000, null, null),
                MediaFiles.add(docs, 2, folder, "notes.txt", "text/plain", 1200, null, null));

        assertEquals(2, activity.mediaItems.size());
        JSONObject offer = sent(activity, "FILE_OFFER").get(0);
        for (int i = 0; i < 2; i++) {
            MainActivity.MediaItem item = activity.mediaItems.get(i);
            assertEquals(i == 0 ? "report.pdf" : "notes.txt", item.media.name);
            assertEquals(i == 0 ? 3000 : 1200, item.media.size);
            assertTrue(registered(activity, item.id));
            // The grant's link on the core's server, at the address the device reaches us on.
            assertTrue(item.url, item.url.matches("https://127\\.0\\.0\\.1:" + activity.mediaServerPort + "/media/[0-9a-f]{32}"));
            assertTrue(activity.progressViews.get(i).getFirst().getText().toString().startsWith(item.media.name));
        }
        // Two rows, then the Cancel and Clear buttons; the first file is offered to the device.
        assertEquals(3, activity.transferArea.getChildCount());
        assertEquals(activity.mediaItems.get(0).id, offer.getString("mediaId"));
        assertEquals(activity.mediaItems.get(0).url, offer.getString("url"));
        assertEquals("application/pdf", offer.getString("mimeType"));
        assertEquals(activity.transferId, offer.getString("transferId"));

        // The device reports progress, then completion; the next file is offered.
        activity.session.listener.onFileStatus(new JSONObject().put("transferId", offer.getString("transferId"))
                .put("state", "receiving").put("size", 3000).put("received", 1500));
        assertEquals(500, activity.progressViews.get(0).getSecond().getProgress());
        activity.session.listener.onFileStatus(new JSONObject().put("transferId", offer.getString("transferId"))
                .put("state", "complete").put("size", 3000).put("received", 3000));
        waitFor(activity, () -> sent(activity, "FILE_OFFER").size() == 2);
        assertTrue(activity.progressViews.get(0).getFirst().getText().toString().endsWith(activity.getString(R.string.file_complete)));
        JSONObject next = sent(activity, "FILE_OFFER").get(1);
        assertEquals(activity.mediaItems.get(1).id, next.getString("mediaId"));

        // Removing the row in flight also cancels its offer on the device.
        clickable(activity.transferArea.getChildAt(1), listener -> listener instanceof ClickAction).performClick();
        activity.getWorker().submit(() -> { }).get();
        assertEquals(next.getString("transferId"), sent(activity, "FILE_CANCEL").get(0).getString("transferId"));
        assertFalse(registered(activity, activity.mediaItems.get(1).id));
        assertTrue(registered(activity, activity.mediaItems.get(0).id));
        assertEquals(2, activity.transferArea.getChildCount());
    }

    @Test
    public void removingARowAndTheCancelAndClearButtonsActOnTheTransfers() throws Exception {
        Uri docs = Uri.parse("content://documents/document");
        sendTwoPickedFiles(MediaFiles.add(docs, 3, folder, "a.mp4", "video/mp4", 4000, null, null),
                MediaFiles.add(docs, 4, folder, "b.jpg", "image/jpeg", 2000, null, null));
        MainActivity.MediaItem first = activity.mediaItems.get(0);
        MainActivity.MediaItem second = activity.mediaItems.get(1);
        String offered = activity.transferId;

        // The second row's cancel: the row goes, the core drops its media; the offer in flight stays.
        View secondRow = activity.transferArea.getChildAt(1);
        clickable(secondRow, listener -> listener instanceof ClickAction).performClick();
        waitFor(activity, () -> activity.transferArea.getChildCount() == 2);
        activity.getWorker().submit(() -> { }).get();
        assertFalse(registered(activity, second.id));
        assertTrue(registered(activity, first.id));
        assertTrue(sent(activity, "FILE_CANCEL").isEmpty());

        // Cancel: the device is told to cancel the offer in flight and the row shows it failed.
        clickable(activity.transferArea, listener -> listener instanceof MainActionClickListener
                && ((MainActionClickListener) listener).type == 0).performClick();
        waitFor(activity, () -> sent(activity, "FILE_CANCEL").size() == 1);
        assertEquals(offered, sent(activity, "FILE_CANCEL").get(0).getString("transferId"));
        assertTrue(activity.progressViews.get(0).getFirst().getText().toString().endsWith(activity.getString(R.string.file_failed)));
        assertTrue(sent(activity, "LOAD").isEmpty());

        // Clear: the list empties, the core drops the remaining media and the import's folder goes.
        File imported = (File) activity.sourceFiles.get(0);
        assertTrue(imported.isDirectory());
        clickable(activity.transferArea, listener -> listener instanceof MainActionClickListener
                && ((MainActionClickListener) listener).type == 1).performClick();
        waitFor(activity, () -> activity.mediaItems.isEmpty() && !imported.exists());
        assertEquals(0, activity.transferArea.getChildCount());
        assertFalse(registered(activity, first.id));
        assertEquals(activity.getString(R.string.media_empty), activity.status.getText().toString());
    }



    @Test
    public void sendingAGalleryImageAsksForItsLocationFirst() throws Exception {
        Uri photo = MediaFiles.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7, folder, "trip.jpg", "image/jpeg", 2500, "1", "Camera");
        String[] location = {Manifest.permission.ACCESS_MEDIA_LOCATION};
        for (boolean granted : new boolean[]{false, true}) {
            clickAction(activity, R.string.send_files);
            Intent picked = new Intent().setData(photo);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
            waitFor(activity, () -> activity.pendingPermissionCallback != null);
            // Android asks the user and hands the answer back as the request's result.
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(209, request.requestCode);
            if (granted) shadowOf(activity.getApplication()).grantPermissions(location);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, location)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                            new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
            if (!granted) {
                // Refused: the user is asked to pick a local file instead and nothing is offered.
                assertEquals(activity.getString(R.string.media_choose_local_file), activity.status.getText().toString());
                assertTrue(activity.mediaItems.isEmpty());
            }
        }
        // Granted: the original is registered and offered.
        waitFor(activity, () -> sent(activity, "FILE_OFFER").size() == 1);
        assertEquals("trip.jpg", activity.mediaItems.get(0).media.name);
        assertEquals(activity.mediaItems.get(0).id, sent(activity, "FILE_OFFER").get(0).getString("mediaId"));
    }

    /** The Send text dialog the button opens, and its text field. */
    private EditText openSendText() {
        clickAction(activity, R.string.send_text);
        ShadowLooper.idleMainLooper();
        return (EditText) find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof EditText);
    }

    @Test
    public void aCancelledTextStaysTheDraftUntilAnotherTextIsSent() throws Exception {
        openSendText().setText("first");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        EditText input = openSendText();
        assertEquals("first", input.getText().toString());
        input.setText("second");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity, () -> sent(activity, "FILE_OFFER").size() == 1);
        assertEquals("", openSendText().getText().toString());
    }

    @Test
    public void aFailedGrantShowsMediaFailedAndDropsTheImport() throws Exception {
        // The core's server can't start without the identity it serves with, so no link is granted.
        assertTrue(new File(activity.getFilesDir(), "identity/identity.pem").delete());
        clickAction(activity, R.string.cast_album);
        Uri beach = MediaFiles.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9, folder, "beach.jpg", "image/jpeg", 5000, "1", "Camera");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("uris", new ArrayList<>(Collections.singletonList(beach.toString()))));
        waitFor(activity, () -> activity.status.getText().toString().equals(activity.getString(R.string.media_failed))
                && activity.getCacheDir().list((dir, name) -> name.startsWith("cast-")).length == 0);
        assertEquals(activity.getString(R.string.media_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.mediaItems.isEmpty());
        assertTrue(sent(activity, "LOAD").isEmpty());
    }

    @Test
    public void theAddFilesControlOfACastSetAddsPickedFilesToIt() throws Exception {
        Uri docs = Uri.parse("content://documents/document");
        Uri first = MediaFiles.add(docs, 10, folder, "a.jpg", "image/jpeg", 3000, null, null);
        Uri second = MediaFiles.add(docs, 11, folder, "b.mp4", "video/mp4", 4000, null, null);
        View add = clickable(activity.getWindow().getDecorView(), listener -> listener instanceof MainActionClickListener
                && ((MainActionClickListener) listener).type == 2);
        assertFalse(add.isShown());
        clickAction(activity, R.string.cast_album);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("uris", new ArrayList<>(Collections.singletonList(first.toString()))));
        waitFor(activity, () -> sent(activity, "LOAD").size() == 1);
        assertTrue(add.isShown());

        // The picker opens for the set; the picked file joins it and the one playing stays current.
        add.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(second));
        waitFor(activity, () -> activity.mediaItems.size() == 2 && activity.thumbnails.getChildCount() == 2);
        assertEquals(Arrays.asList("a.jpg", "b.mp4"), Arrays.asList(activity.mediaItems.get(0).media.name, activity.mediaItems.get(1).media.name));
        assertEquals(0, activity.currentIndex);
        assertEquals(1, sent(activity, "LOAD").size());
        assertTrue(registered(activity, activity.mediaItems.get(1).id));
    }

    private void report(String state) throws Exception {
        MainActivity.MediaItem item = activity.mediaItems.get(activity.currentIndex);
        activity.session.listener.onPlayback(new JSONObject().put("state", state).put("mediaId", item.id)
                .put("playId", activity.currentKey).put("positionMs", 0).put("durationMs", 5000).put("volume", 1.0));
        ShadowLooper.idleMainLooper();
    }

    private void control(int action) {
        clickable(activity.panel, listener -> listener instanceof ControlClickListener
                && ((ControlClickListener) listener).getAction() == action).performClick();
    }

    @Test
    public void castingAnAlbumPickPlaysItAndTheControlsCommandTheDevice() throws Exception {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri beach = MediaFiles.add(images, 5, folder, "beach.jpg", "image/jpeg", 5000, "1", "Camera");
        Uri clip = MediaFiles.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 6, folder, "clip.mp4", "video/mp4", 9000, "1", "Camera");
        clickAction(activity, R.string.cast_album);
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlbumPickerActivity.class.getName(), album.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("uris", new ArrayList<>(Arrays.asList(beach.toString(), clip.toString())))
                .putStringArrayListExtra("mimes", new ArrayList<>(Arrays.asList("image/jpeg", "video/mp4"))));
        waitFor(activity, () -> sent(activity, "LOAD").size() == 1);

        // Both are listed as thumbnails and the first one is loaded on the device.
        assertEquals(2, activity.mediaItems.size());
        assertEquals(2, activity.thumbnails.getChildCount());
        assertEquals(View.VISIBLE, activity.previewArea.getVisibility());
        MainActivity.MediaItem first = activity.mediaItems.get(0);
        JSONObject load = sent(activity, "LOAD").get(0);
        assertEquals(first.id, load.getString("mediaId"));
        assertEquals(first.url, load.getString("url"));
        assertEquals("beach.jpg", load.getString("name"));
        assertEquals("image/jpeg", load.getString("mimeType"));
        assertEquals(activity.currentKey, load.getString("playId"));
        assertTrue(registered(activity, activity.mediaItems.get(1).id));

        // Picking nothing (an empty document pick, a cancelled album) leaves the list as it was.
        clickAction(activity, R.string.send_files);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        clickAction(activity, R.string.cast_album);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        BehindTheCheck.settle(activity);
        assertEquals(Arrays.asList(first, activity.mediaItems.get(1)), activity.mediaItems);
        assertEquals(1, sent(activity, "LOAD").size());

        // The device plays: the play button pauses it; stop stops it; play after a stop loads it again.
        report("playing");
        control(0);
        control(1);
        waitFor(activity, () -> sent(activity, "PAUSE").size() == 1 && sent(activity, "STOP").size() == 1);
        report("stopped");
        control(0);
        waitFor(activity, () -> sent(activity, "LOAD").size() == 2);
        assertEquals(first.id, sent(activity, "LOAD").get(1).getString("mediaId"));
        assertTrue(sent(activity, "PLAY").isEmpty());

        // A long press removes the current item: the core drops it and the other one plays.
        activity.thumbnails.getChildAt(0).performLongClick();
        waitFor(activity, () -> sent(activity, "LOAD").size() == 3);
        activity.getWorker().submit(() -> { }).get();
        assertEquals(1, activity.mediaItems.size());
        assertEquals(1, activity.thumbnails.getChildCount());
        assertEquals(activity.mediaItems.get(0).id, sent(activity, "LOAD").get(2).getString("mediaId"));
        assertFalse(registered(activity, first.id));
    }

}
