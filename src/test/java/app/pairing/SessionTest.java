package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import app.core.CoreClient;
import app.core.NativeCore;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        NativeCore.load();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle();
        String id = activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("id", null);
        core = new CoreClient("src", id, "SelviVia_test", "cast");
        activity.setCoreSession(core);
        session = new ClientSession(activity, "src", id, "SelviVia_test", core, activity.getWorker(),
                new PairingEventHandler(activity), false);
        activity.session = session;
        activity.refresh.setEnabled(true);
        peer = new LanPeer(49628, "peer-1", "Living", "127.0.0.1");
        core.call("device.upsert", new JSONObject().put("deviceId", peer.id).put("name", peer.name)
                .put("host", peer.host).put("port", peer.port).put("role", "dst").put("ttlSeconds", 45));
        session.peers = Collections.singletonList(peer);
    }

    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            activity.getWorker().submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
        }
    }

    private void poll() throws Exception {
        activity.getWorker().submit(() -> ClientSession.pollEvents(session)).get();
        settle();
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
