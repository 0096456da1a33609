package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.CoreClient;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
        activity.getSwipeRefresh().setEnabled(true);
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

        // The device acknowledges the Disconnect button's command and ends the session.
        activity.disconnectButton.performClick();
        settle();
        poll();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the status poll
        settle();
        assertEquals(false, CoreClient.callWithoutParams(core, "session.status").getJSONObject("data").getBoolean("attached"));
        assertEquals(activity.getString(R.string.status_idle), activity.connectionStatus.getText().toString());
        assertEquals(activity.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // a phone's screen, with room for the list
    public void thirtySecondsOnCheckStatusAndAPullRefreshTheStatusAndTheList() throws Exception {
        activity.peers = Collections.singletonList(peer); // found on the LAN
        activity.showDevices();
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // six rounds of the status poll
        settle();
        for (int round = 0; round < 2; round++) {
            activity.devices.getChildAt(0).performClick();
            settle();
            poll();
            if (round == 0) ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            poll();
            assertEquals(3, ((LinearLayout) activity.devices.getChildAt(0)).getChildCount()); // the row's connected mark
            // The device ends the session; before the screen polls its events, a status refresh shows it.
            activity.disconnectButton.performClick();
            settle();
            if (round == 0) activity.refresh.performClick();
            else pull(activity.getSwipeRefresh());
            settle();
            // Neither the status nor the list shows the device attached any more.
            assertFalse(activity.connectionStatus.getText().toString().contains(peer.name));
            assertEquals(2, ((LinearLayout) activity.devices.getChildAt(0)).getChildCount());
            poll();
        }
    }

    /** Drags the list down past the spinner's distance and lets go. */
    private static void pull(ViewGroup list) throws Exception {
        float x = list.getWidth() / 2f;
        int[][] steps = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}};
        for (int[] step : steps) list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), step[0], x, step[1], 0));
        // Robolectric draws no frames: the spinner's animation ends (and the refresh starts) as the next frame would end it.
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).getAnimation() != null) ended.invoke(list.getChildAt(i));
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
