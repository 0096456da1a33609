/*
 * Static wrappers that forward one argument each to three platform setters: audio capture policy,
 * navigation bar contrast enforcement and system window insets; they do no version check of their
 * own.
 */
package app.pairing;

import android.graphics.Insets;
import android.media.AudioAttributes;
import android.view.Window;
import android.view.WindowInsets;

public final class CompatApi {
    public static void setCapturePolicy(AudioAttributes.Builder builder, int policy) {
        builder.setAllowedCapturePolicy(policy);
    }

    public static void disableNavBarContrast(Window window) {
        // Passing false turns off the contrast the system enforces behind the navigation bar.
        window.setNavigationBarContrastEnforced(false);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }
}
