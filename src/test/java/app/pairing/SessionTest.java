package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import app.core.CoreClient;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The session with a device behind the signature check: the test hands the screen a core and a session. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private MainActivity activity;
    private CoreClient core;
    private ClientSession session;
    private LanPeer peer;

    @Before
    public void startBehindTheCheck() throws Exception {
        activity = BehindTheCheck.launchWithSession();
        core = activity.getCoreSession();
        session = activity.session;
        activity.refresh.setEnabled(true);
        // Each test dials a device of its own.
        peer = new LanPeer(49628, java.util.UUID.randomUUID().toString(), "Living", "127.0.0.1");
        core.call("device.upsert", new JSONObject().put("deviceId", peer.id).put("name", peer.name)
                .put("host", peer.host).put("port", peer.port).put("role", "dst").put("ttlSeconds", 45));
        session.peers = Collections.singletonList(peer);
    }

    private void settle() throws Exception {
        BehindTheCheck.settle(activity);
    }

    private void poll() throws Exception {
        activity.getWorker().submit(() -> ClientSession.pollEvents(session)).get();
        settle();
    }

    @Test
    public void theCoresStartShowsItsVersionAndStartsTheSession() throws Exception {
        String version = CoreClient.callWithoutParams(core, "core.info").getJSONObject("data").getString("version");
        new CoreReadyAction(activity, version, "id", "SelviVia_test", core).invoke();
        settle();
        assertEquals(activity.getString(R.string.core_ready, version), activity.coreStatus.getText().toString());
        // The new session started its transport: the poll runs on the worker.
        assertTrue(activity.session != session && activity.session.pollFuture != null);
    }

    @Test
    public void connectingAsksForPairingAndTheAnswerAttachesTheDevice() throws Exception {
        activity.connectToPeer(peer);
        settle();
        poll();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        poll();
        activity.refreshStatus();
        settle();
        JSONObject status = CoreClient.callWithoutParams(core, "session.status").getJSONObject("data");
        assertEquals(true, status.getBoolean("attached"));
        assertEquals(peer.id, status.getString("peerId"));
        assertEquals(activity.getString(R.string.status_connected, peer.name), activity.connectionStatus.getText().toString());

        activity.getWorker().submit(() -> new DisconnectTransportAction(session, null).invoke()).get();
        poll();
        activity.refreshStatus();
        settle();
        assertEquals(activity.getString(R.string.status_idle), activity.connectionStatus.getText().toString());
    }

    @Test
    public void forgettingAPairedDeviceRemovesIt() throws Exception {
        activity.connectToPeer(peer);
        settle();
        poll();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        poll();
        assertEquals(1, CoreClient.callWithoutParams(core, "transport.peers").getJSONArray("data").length());

        new ReconnectAction(activity).invoke();
        settle();
        ListView paired = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals(1, paired.getCount());
        paired.getOnItemLongClickListener().onItemLongClick(paired, null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, CoreClient.callWithoutParams(core, "transport.peers").getJSONArray("data").length());
    }

    @Test
    public void aDeclinedPairingLeavesTheDeviceDetached() throws Exception {
        activity.connectToPeer(peer);
        settle();
        poll();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        poll();
        activity.refreshStatus();
        settle();
        assertEquals(false, CoreClient.callWithoutParams(core, "session.status").getJSONObject("data").getBoolean("attached"));
        assertEquals(activity.getString(R.string.status_idle), activity.connectionStatus.getText().toString());
    }
}
