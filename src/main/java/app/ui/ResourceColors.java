package app.ui;

import android.content.Context;
import android.os.Build;

/** Colour resources resolved against the context's theme where the platform supports it. */
public final class ResourceColors {
    private ResourceColors() {
    }

    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorRes) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getColor(colorRes)
                : context.getResources().getColor(colorRes);
    }
}
