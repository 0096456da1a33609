/*
 * Callback that receives a selected list index and stores the matching
 * CastSettings.allowedBitrates entry as the "mirrorBitrate" string preference. It writes on every
 * call, without comparing against the current value.
 */
package app.media.codec;

import android.content.Context;

import com.selvivia.src.MainActivity;

import java.util.List;

public final class MirrorBitrateListener extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final Context context;

    public MirrorBitrateListener(MainActivity mainActivity) {
        super(1);
        this.context = mainActivity;
    }

    @Override
    public final Object invoke(Object index) {
        int index2 = ((Number) index).intValue();
        List<Integer> allowedHeights = CastSettings.allowedHeights;
        // An index outside the list makes get throw before anything is written.
        CastSettings.getPreferences(this.context).edit().putString("mirrorBitrate", CastSettings.allowedBitrates.get(index2)).apply();
        return kotlin.Unit.INSTANCE;
    }
}
