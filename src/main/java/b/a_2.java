package b;

import android.app.Activity;

import app.media.ExoMediaPlayer;
import app.media.Player;

/** The player the app's previews use: the ExoPlayer-based one, with the screen's own volume. */
public final class a_2 {
    private a_2() {
    }

    public static Player I(Activity activity) {
        return new ExoMediaPlayer(activity, false, false);
    }
}
