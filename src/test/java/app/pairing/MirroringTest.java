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

import org.json.JSONObject;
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
        peer = new LanPeer(49628, UUID.randomUUID().toString(), "Living", "127.0.0.1");
        core.call("device.upsert", new JSONObject().put("deviceId", peer.id).put("name", peer.name)
                .put("host", peer.host).put("port", peer.port).put("role", "dst").put("ttlSeconds", 45));
        activity.session.peers = Collections.singletonList(peer);
        activity.connectToPeer(peer);
        BehindTheCheck.settle(activity);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BehindTheCheck.settle(activity);
        assertTrue(activity.connected);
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
        assertEquals(consent.getComponent(), asked.intent.getComponent());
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
    public void audioForwardAsksConsentAndARefusalLeavesItStopped() throws Exception {
        click(R.string.audio_forward);
        // Playback capture records audio: the permission is asked once before the consent.
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, permission.requestedPermissions[0]);
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult asked = consentAsked();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertNull(activity.activeSessionId);
        assertEquals(activity.getString(R.string.cast_audio_failed), ShadowToast.getTextOfLatestToast());
    }
}
