package app.callbacks;

import android.view.WindowManager;

public final class WindowInsetsHelper {
    /**
     * Passing 0 clears every inset type. This requires API 30, where setFitInsetsTypes was added.
     */
    public static void disableFitInsets(WindowManager.LayoutParams layoutParams) {
        layoutParams.setFitInsetsTypes(0);
    }
}
