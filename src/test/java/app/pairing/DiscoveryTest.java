package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.selvivia.src.MainActivity;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

/** Discovery on the Devices tab, behind the signature check; the host's NSD answers are handed in. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private MainActivity activity;
    private ClientSession session;
    private ShadowNsdManager nsd;
    private UdpPeerSocket device;

    @Before
    public void startBehindTheCheck() throws Exception {
        activity = BehindTheCheck.launchWithSession();
        session = activity.session;
        session.executeOnWorker(new TransportStartTask(session));
        settle();
        nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        device = new UdpPeerSocket("dev-1", 49628);
    }

    @After
    public void stop() {
        device.close();
    }

    private void settle() throws Exception {
        BehindTheCheck.settle(activity);
    }

    private NsdServiceInfo found(String name) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_selvivia._tcp.");
        nsd.getDiscoveryListeners("_selvivia._tcp.").get(0).onServiceFound(info);
        settle();
        return info;
    }

    private void resolve(NsdServiceInfo info, String id, String name, String role, int probe) throws Exception {
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(info.getServiceName());
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(49628);
        resolved.setAttribute("v", "1");
        resolved.setAttribute("role", role);
        resolved.setAttribute("id", id);
        resolved.setAttribute("name", name);
        resolved.setAttribute("probe", String.valueOf(probe));
        nsd.getResolveListeners(info).get(0).onServiceResolved(resolved);
        settle();
    }

    private static boolean find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (find(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void devicesThatAnswerTheProbeAreListedAndOneLostLeavesTheList() throws Exception {
        NsdServiceInfo first = found("SelviVia-dev1");
        resolve(first, "dev-1", "Living", "dst", device.localPort);
        assertEquals(1, activity.peers.size());
        UdpPeerSocket second = new UdpPeerSocket("dev-3", 49628);
        try {
            resolve(found("SelviVia-dev3"), "dev-3", "Study", "dst", second.localPort);
        } finally {
            second.close();
        }
        assertEquals(2, activity.peers.size());
        assertEquals(4, activity.devices.getChildCount()); // two rows, each with its divider
        assertTrue(find(activity.devices, "Living") && find(activity.devices, "Study"));

        // Tapping the row dials the device: the core asks to pair with it.
        activity.devices.getChildAt(0).performClick();
        settle();
        activity.getWorker().submit(() -> ClientSession.pollEvents(session)).get();
        settle();
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestDialog().isShowing());

        nsd.getDiscoveryListeners("_selvivia._tcp.").get(0).onServiceLost(first);
        settle();
        assertEquals(1, activity.peers.size());
        assertEquals("Study", activity.peers.get(0).name);
    }

    @Test
    public void aDeviceThatDoesNotAnswerOrHasAWrongRecordIsNotListed() throws Exception {
        NsdServiceInfo silent = found("SelviVia-silent");
        resolve(silent, "dev-2", "Kitchen", "dst", 9);
        Thread.sleep(2000); // two unanswered probes
        settle();
        NsdServiceInfo wrongRole = found("SelviVia-src");
        resolve(wrongRole, "dev-1", "Office", "src", device.localPort);
        assertTrue(activity.peers.isEmpty());
    }
}
