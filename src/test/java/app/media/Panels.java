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

    /**
     * The test clip (its index, the moov box, after its samples) with a 300,000-byte free box put
     * before the index: the player skips that far by opening its source again at the index's
     * offset, which is returned in offset[0].
     */
    static byte[] clipWithGap(long[] offset) throws Exception {
        byte[] clip;
        try (java.io.InputStream in = Panels.class.getResourceAsStream("/media/clip.mp4")) {
            clip = in.readAllBytes();
        }
        java.nio.ByteBuffer boxes = java.nio.ByteBuffer.wrap(clip);
        int moov = 0;
        while (boxes.getInt(moov + 4) != 0x6d6f6f76) moov += boxes.getInt(moov);
        int gap = 300_000;
        java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(clip.length + gap);
        out.put(clip, 0, moov).putInt(gap).putInt(0x66726565).position(moov + gap).put(clip, moov, clip.length - moov);
        offset[0] = moov + gap;
        return out.array();
    }

    /**
     * Runs the main looper's clock on in 20 ms steps, with 10 ms of real time for the player's
     * threads at each step, until condition holds or 20 s of real time have passed.
     */
    static boolean waitFor(BooleanSupplier condition) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** Lets the player's threads finish what the last step started, without moving the clock. */
    static void settle() throws Exception {
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
    }

    /** The status line under the video: "Playing  0:01 / 0:03". */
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
