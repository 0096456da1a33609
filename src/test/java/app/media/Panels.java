package app.media;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Lets the player's threads and the main looper's clock run until the panel shows what a test waits for. */
final class Panels {
    private Panels() {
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
