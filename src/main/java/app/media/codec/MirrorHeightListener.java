/*
 * Callback that maps a selected list index to a CastSettings.allowedHeights entry and saves it as
 * the "mirrorHeight" integer preference. The current value is read through the context and written
 * through the injected preferences.
 */
package app.media.codec;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivia.src.MainActivity;

public final class MirrorHeightListener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final Context context;
    public final SharedPreferences preferences;

    public MirrorHeightListener(MainActivity mainActivity, SharedPreferences preferences) {
        super(1);
        this.context = mainActivity;
        this.preferences = preferences;
    }

    @Override
    public final Object invoke(Object index) {
        int height = ((Number) CastSettings.allowedHeights.get(((Number) index).intValue())).intValue();
        // Writes only when the chosen height differs from the current one, so picking the current
        // height again leaves the preferences untouched.
        if (height != CastSettings.getMirrorHeight(this.context)) {
            this.preferences.edit().putInt("mirrorHeight", height).apply();
        }
        return kotlin.Unit.INSTANCE;
    }
}
