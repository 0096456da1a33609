/*
 * Callback that maps a selected list index to a CastSettings.allowedFps entry and saves it as the
 * "mirrorFps" integer preference. The current value is read through the context and written
 * through the injected preferences.
 */
package app.media.codec;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivia.src.MainActivity;

public final class MirrorFpsListener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final Context context;
    public final SharedPreferences preferences;

    public MirrorFpsListener(MainActivity mainActivity, SharedPreferences preferences) {
        super(1);
        this.context = mainActivity;
        this.preferences = preferences;
    }

    @Override
    public final Object invoke(Object index) {
        int index2 = ((Number) index).intValue();
        int fps = ((Number) CastSettings.allowedFps.get(index2)).intValue();
        // Writes only when the chosen rate differs from the current one, so picking the current
        // rate again leaves the preferences untouched.
        if (fps != CastSettings.getMirrorFps(this.context)) {
            this.preferences.edit().putInt("mirrorFps", fps).apply();
        }
        return kotlin.Unit.INSTANCE;
    }
}
