package com.selvivia.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startsWithThreeTabsAndSelectsTheTappedOne() {
        MainActivity activity = launch();
        assertEquals(3, activity.getTabButtons().size());
        assertEquals(activity.getString(R.string.tab_devices), activity.getTabButtons().get(0).getText().toString());
        assertEquals(activity.getString(R.string.tab_cast), activity.getTabButtons().get(1).getText().toString());
        assertEquals(activity.getString(R.string.tab_settings), activity.getTabButtons().get(2).getText().toString());
        assertEquals(activity.getString(R.string.tab_devices), activity.getToolbarTitle().getText().toString());

        activity.getTabButtons().get(2).performClick();
        assertEquals(2, activity.getSelectedTab());
        assertEquals(activity.getString(R.string.tab_settings), activity.getToolbarTitle().getText().toString());
        assertEquals(View.VISIBLE, activity.getTabPages().get(2).getVisibility());
        assertEquals(View.INVISIBLE, activity.getTabPages().get(0).getVisibility());
        assertTrue(activity.getTabButtons().get(2).isSelected());
    }

    @Test
    public void theStartShowsTheLocalAddressesAndTheSignatureRejection() throws Exception {
        MainActivity activity = launch();
        activity.getWorker().submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.signature_rejected), activity.coreStatus.getText().toString());
        assertEquals(null, activity.getCoreSession());
        // Robolectric's networks list no Wi-Fi or Ethernet address: the row shows this machine's site-local IPv4 ones.
        Set<String> addresses = new LinkedHashSet<>();
        for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(face.getInetAddresses())) {
                if (face.isUp() && !face.isLoopback() && address instanceof Inet4Address && address.isSiteLocalAddress()) addresses.add(address.getHostAddress());
            }
        }
        assertEquals(activity.getString(R.string.local_ip, addresses.isEmpty() ? "\u2014" : String.join("\n", addresses)),
                activity.localIpText.getText().toString());
    }
}
