package app.pairing;

import android.content.Context;
import android.content.Intent;

import app.core.CoreClient;
import app.core.NativeCore;
import com.selvivia.src.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts MainActivity from its launcher intent; the signature check refuses the core there, so
 * tests of what lies behind it hand the screen a core (the stand-in) and a session themselves.
 */
final class BehindTheCheck {
    private BehindTheCheck() {
    }

    static MainActivity launchWithSession() throws Exception {
        NativeCore.load();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle(activity);
        String id = activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("id", null);
        CoreClient core = new CoreClient("src", id, "SelviVia_test", "cast");
        activity.setCoreSession(core);
        activity.session = new ClientSession(activity, "src", id, "SelviVia_test", core, activity.getWorker(),
                new PairingEventHandler(activity), false);
        return activity;
    }

    /** Lets the worker and the main looper run what the last step queued (UDP probes included). */
    static void settle(MainActivity activity) throws Exception {
        for (int i = 0; i < 5; i++) {
            activity.getWorker().submit(() -> { }).get();
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }
}
