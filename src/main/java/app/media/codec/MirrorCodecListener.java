package app.media.codec;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivia.src.MainActivity;

public final class MirrorCodecListener extends u4.j_2 implements t4.l_2 {
    public final Context context;
    public final SharedPreferences preferences;

    public MirrorCodecListener(MainActivity mainActivity, SharedPreferences preferences) {
        super(1);
        this.context = mainActivity;
        this.preferences = preferences;
    }

    @Override
    public final Object a(Object index) {
        String codec = CastSettings.allowedCodecs.get(((Number) index).intValue());
        if (!u4.i_2.a(codec, CastSettings.getMirrorCodec(this.context))) {
            this.preferences.edit().putString("mirrorCodec", codec).apply();
        }
        return j4.e_2.a;
    }
}
