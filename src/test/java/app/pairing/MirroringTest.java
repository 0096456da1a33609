package app.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.callbacks.FeedbackHelper;
import app.core.CoreClient;
import com.selvivia.core.standin.CoreStandIn;
import com.selvivia.src.MainActivity;
import com.selvivia.src.MediaCastService;
import com.selvivia.src.R;

import java.util.Collections;
import java.util.UUID;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import app.async.AppUtils;
import app.media.codec.PacketCodec;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Screen mirroring and audio forwarding from the Cast tab, behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {
    private MainActivity activity;
    private LanPeer peer;
    private Device device;

    /**
     * The device on the other end, as far as a test plays it: its core makes its identity, its
     * transport presents that certificate, and it dials the cast socket with it.
     */
    private static final class Device {
        final SSLContext tls;
        final SSLServerSocket transport;

        Device() throws Exception {
            File directory = Files.createTempDirectory("device").toFile();
            try (CoreClient core = new CoreClient("dst", UUID.randomUUID().toString(), "Living", "cast")) {
                core.call("transport.start", new JSONObject().put("directory", directory.getAbsolutePath()));
            }
            String pem = new String(Files.readAllBytes(new File(directory, "identity.pem").toPath()), StandardCharsets.US_ASCII);
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(block(pem, "CERTIFICATE")));
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(block(pem, "PRIVATE KEY")));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry("device", key, new char[0], new Certificate[]{certificate});
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, new char[0]);
            X509TrustManager any = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), new TrustManager[]{any}, null);
            transport = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 4, InetAddress.getLoopbackAddress());
            Thread accepting = new Thread(() -> {
                while (true) {
                    try (SSLSocket socket = (SSLSocket) transport.accept()) {
                        socket.startHandshake();
                    } catch (Exception e) {
                        if (transport.isClosed()) return;
                    }
                }
            });
            accepting.setDaemon(true);
            accepting.start();
        }

        private static byte[] block(String pem, String type) {
            int start = pem.indexOf("-----BEGIN " + type + "-----") + type.length() + 16;
            return Base64.getMimeDecoder().decode(pem.substring(start, pem.indexOf("-----END " + type + "-----")));
        }

        SSLSocket dial(int port) throws Exception {
            SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port);
            socket.setSoTimeout(20000);
            socket.startHandshake();
            return socket;
        }
    }

    @Before
    public void connectBehindTheCheck() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Saved mirroring settings: media mode, no playback audio, the capture indicator on.
        app.getSharedPreferences("playback", Context.MODE_PRIVATE).edit().putInt("screenMode", 1)
                .putBoolean("captureIndicator", true).commit();
        app.getSharedPreferences("casting", Context.MODE_PRIVATE).edit().putBoolean("captureAudio", false).commit();
        ShadowSettings.setCanDrawOverlays(true);
        activity = BehindTheCheck.launchWithSession();
        CoreClient core = activity.getCoreSession();
        String id = activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("id", null);
        // The core is ready: the app's own step makes the session and starts its transport.
        new CoreReadyAction(activity, CoreStandIn.VERSION, id, "SelviVia_test", core).invoke();
        BehindTheCheck.settle(activity);
        device = new Device();
        peer = new LanPeer(device.transport.getLocalPort(), UUID.randomUUID().toString(), "Living", "127.0.0.1");
        core.call("device.upsert", new JSONObject().put("deviceId", peer.id).put("name", peer.name)
                .put("host", peer.host).put("port", peer.port).put("role", "dst").put("ttlSeconds", 45));
        activity.session.peers = Collections.singletonList(peer);
        activity.connectToPeer(peer);
        BehindTheCheck.settle(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BehindTheCheck.settle(activity);
        assertTrue(activity.connected);
    }

    @After
    public void closeTheDevice() throws Exception {
        device.transport.close();
    }

    private static View button(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(int label) {
        button(activity.getWindow().getDecorView(), activity.getString(label)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The consent screen Android shows for the capture the button asked for. */
    private ShadowActivity.IntentForResult consentAsked() {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Intent consent = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        assertNotNull(consent.getComponent());
        assertTrue(consent.filterEquals(asked.intent));
        return asked;
    }

    private static int indicators(WindowManager windows) {
        int count = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof FeedbackHelper.IndicatorView) count++;
        }
        return count;
    }

    private JSONObject castOffer() throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            for (JSONObject sent : CoreStandIn.sent()) {
                JSONObject packet = sent.getJSONObject("body").optJSONObject("packet");
                if (packet != null && "CAST_OFFER".equals(packet.optString("type"))
                        && packet.optString("sessionId").equals(activity.lastState.getString("sessionId"))) {
                    return packet.getJSONObject("payload");
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void mirrorAsksConsentAndAGrantCastsInTheForegroundUntilStop() throws Exception {
        click(R.string.rpp_cast_start);
        ShadowActivity.IntentForResult asked = consentAsked();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MediaCastService.class.getName(), start.getComponent().getClassName());

        ServiceController<MediaCastService> controller = Robolectric.buildService(MediaCastService.class, start).create().startCommand(0, 1);
        MediaCastService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.rpp_media_mode), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The capture indicator is on the screen while the cast runs.
        ShadowLooper.idleMainLooper();
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertEquals(1, indicators(windows));

        // The service's offer goes to the attached device, with the saved mode and audio choice.
        JSONObject offer = castOffer();
        assertNotNull(offer);
        assertEquals("media", offer.getString("mode"));
        assertFalse(offer.getBoolean("audio"));
        assertEquals(service.streamId, offer.getString("streamId"));
        assertTrue(offer.getInt("port") > 0);

        // Stop: the same button ends the running cast.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, MediaCastService.class);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        click(R.string.rpp_cast_start);
        assertEquals(MediaCastService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        controller.destroy();
        assertFalse(service.running);
        assertEquals(0, indicators(windows));
    }

    @Test
    public void audioForwardAsksConsentARefusalLeavesItStoppedAndAGrantOffersTheAudio() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        click(R.string.audio_forward);
        // Playback capture records audio: the permission is asked once before the consent.
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, permission.requestedPermissions[0]);
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Then drawing over other apps, for the capture indicator.
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult asked = consentAsked();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertNull(activity.activeSessionId);
        assertEquals(activity.getString(R.string.cast_audio_failed), ShadowToast.getTextOfLatestToast());

        // Asked again and granted: the audio-only cast offers its stream to the device.
        click(R.string.audio_forward);
        asked = consentAsked();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<MediaCastService> controller = Robolectric.buildService(MediaCastService.class, start).create().startCommand(0, 1);
        assertTrue(controller.get().audioOnly);
        JSONObject offer = castOffer();
        assertTrue(offer.getBoolean("audioOnly"));
        assertEquals(controller.get().streamId, offer.getString("streamId"));
        controller.destroy();
    }
    @Test
    public void theDeviceIsOfferedTheEncodingsOfTheSavedSettingsAndTheCastEndsWhereTheHostGivesNoCapture() throws Exception {
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = 1;
        baseline.level = 0x10000;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        activity.getSharedPreferences("casting", Context.MODE_PRIVATE).edit().putInt("mirrorHeight", 720)
                .putInt("mirrorFps", 60).putString("mirrorBitrate", "high").commit();
        click(R.string.rpp_cast_start);
        shadowOf(activity).receiveResult(consentAsked().intent, Activity.RESULT_OK, new Intent());
        ServiceController<MediaCastService> controller = Robolectric.buildService(MediaCastService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        MediaCastService service = controller.get();
        JSONObject offer = castOffer();

        try (SSLSocket socket = device.dial(offer.getInt("port"))) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            AppUtils.writeString(out, activity.lastState.getString("sessionId"));
            AppUtils.writeString(out, offer.getString("streamId"));
            AppUtils.writeString(out, offer.getString("mode"));
            assertEquals(1380991809, in.readInt());
            assertEquals(1, PacketCodec.readFlag(in));
            PacketCodec.writeFlag(out, 1);
            // 720 at 60 and at 30 fps, H.264, at the "high" rates.
            assertEquals(2, in.readInt());
            int[][] offered = new int[2][6];
            for (int[] option : offered) {
                for (int i = 0; i < 6; i++) option[i] = in.readInt();
            }
            assertEquals(Arrays.asList(720, 60, 1, 16_000_000), Arrays.asList(offered[0][0], offered[0][3], offered[0][4], offered[0][5]));
            assertEquals(Arrays.asList(720, 30, 1, 8_000_000), Arrays.asList(offered[1][0], offered[1][3], offered[1][4], offered[1][5]));
            out.writeInt(0);
            out.flush();
            for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // Robolectric gives no screen capture: the cast ends with its message and lets the device go.
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertFalse(service.running);
            assertEquals(service.getString(R.string.operation_failed), ShadowToast.getTextOfLatestToast());
            assertEquals(-1, in.read());
        }
        controller.destroy();
    }
}
