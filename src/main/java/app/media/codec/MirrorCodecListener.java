/*
 * Callback that maps a selected list index to a CastSettings.allowedCodecs entry and saves it as
 * the "mirrorCodec" string preference. The current value is read through the context and written
 * through the injected preferences.
 */
package app.media.codec;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivia.src.MainActivity;

public final class MirrorCodecListener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final Context context;
    public final SharedPreferences preferences;

    public MirrorCodecListener(MainActivity mainActivity, SharedPreferences preferences) {
        super(1);
        this.context = mainActivity;
        this.preferences = preferences;
    }

    @Override
    public final Object invoke(Object index) {
        String codec = CastSettings.allowedCodecs.get(((Number) index).intValue());
        // Writes only when the chosen codec differs from the current one, so picking the current
        // codec again leaves the preferences untouched.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(codec, CastSettings.getMirrorCodec(this.context))) {
            this.preferences.edit().putString("mirrorCodec", codec).apply();
        }
        return kotlin.Unit.INSTANCE;
    }
}
