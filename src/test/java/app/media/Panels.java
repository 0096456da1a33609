package app.media;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.callbacks.ExplorerSelectAction;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Lets the player's threads and the main looper's clock run until the panel shows what a test waits for. */
final class Panels {
    private Panels() {
    }

    /**
     * The app's player (b.a_2.I) in a panel on a screen, joined as the album preview joins them,
     * for items that no screen of the app builds yet (pinned HTTPS, remote-storage files).
     */
    static PlayerControlsView panel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Player player = b.a_2.I(activity);
        PlayerControlsView panel = new PlayerControlsView(activity, player, 0, false, 28);
        player.observePlayback(new ExplorerSelectAction(panel));
        activity.setContentView(panel);
        return panel;
    }

    /** Advances the main looper's clock in 20 ms steps (the player's threads get real time too) until condition holds. */
    static boolean waitFor(BooleanSupplier condition, long clockMs) throws Exception {
        for (long t = 0; t < clockMs && !condition.getAsBoolean(); t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        return condition.getAsBoolean();
    }

    /** The status line under the video: "Playback playing  0:01 / 0:03". */
    static String status(PlayerControlsView panel) {
        return panel.statusText.getText().toString();
    }

    /** The panel's button whose label (its tag) is the string resource label. */
    static View button(View view, int label) {
        if (Integer.valueOf(label).equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
