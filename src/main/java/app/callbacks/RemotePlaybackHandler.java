package app.callbacks;

import app.media.PlayerControlsView;
import app.pairing.BaseTabActivity;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import org.json.JSONObject;

/**
 * Handles a playback command and its JSON payload. It acts only when a connection exists and
 * currentIndex lies inside the playlist. Otherwise it shows the connect_first message.
 */
public final class RemotePlaybackHandler extends u4.j_2 implements t4.p_2 {
    public final MainActivity activity;
    public final PlayerControlsView player;

    public RemotePlaybackHandler(MainActivity mainActivity, PlayerControlsView playerControlsView) {
        super(2);
        this.activity = mainActivity;
        this.player = playerControlsView;
    }

    @Override
    public final Object c(Object obj, Object obj2) {
        MainActivity mainActivity = this.activity;
        PlayerControlsView playerControlsView = this.player;
        String str = (String) obj;
        JSONObject jSONObject = (JSONObject) obj2;
        u4.i_2.e(str, "command");
        u4.i_2.e(jSONObject, "payload");
        if (mainActivity.connection == null) {
            mainActivity.showMessage(R.string.connect_first);
        } else {
            int size = mainActivity.playlist.size();
            int i = mainActivity.currentIndex;
            boolean z = false;
            if (i >= 0 && i < size) {
                z = true;
            }
            if (!z) {
                mainActivity.showMessage(R.string.connect_first);
            } else if (u4.i_2.a(str, "PLAY") && b.a_2.o0(new String[]{"ended", "stopped", "error"}).contains(mainActivity.playbackState)) {
                mainActivity.playItem(mainActivity.currentIndex);
            } else if (u4.i_2.a(str, "SET_VOLUME") || playerControlsView.handleCommand(str, jSONObject)) {
                BaseTabActivity.sendCommand(mainActivity, str, jSONObject, 4);
            }
        }
        return j4.e_2.a;
    }
}
