/*
 * Routes a player control command and its JSON payload from the controls view to MainActivity.
 * Without a session, or when currentIndex lies outside the media list, the user is told to connect
 * first. PLAY after the media has ended, stopped or failed restarts the current item through
 * playItem instead of being sent.
 */
package app.callbacks;

import app.media.PlayerControlsView;
import app.pairing.HostFragment;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import org.json.JSONObject;

public final class RemotePlaybackHandler extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function2 {
    public final MainActivity activity;
    public final PlayerControlsView player;

    public RemotePlaybackHandler(MainActivity mainActivity, PlayerControlsView playerControlsView) {
        super(2);
        this.activity = mainActivity;
        this.player = playerControlsView;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        MainActivity mainActivity = this.activity;
        PlayerControlsView playerControlsView = this.player;
        String str = (String) obj;
        JSONObject jSONObject = (JSONObject) obj2;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "command");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(jSONObject, "payload");
        if (mainActivity.session == null) {
            mainActivity.showMessage(R.string.connect_first);
        } else {
            int size = mainActivity.mediaItems.size();
            int i = mainActivity.currentIndex;
            boolean z = false;
            // The index must satisfy 0 <= i < size; for example, -1 or size itself is rejected.
            if (i >= 0 && i < size) {
                z = true;
            }
            if (!z) {
                mainActivity.showMessage(R.string.connect_first);
            } else if (kotlin.jvm.internal.Intrinsics.areEqual(str, "PLAY") && kotlin.collections.CollectionsKt.listOf(new String[]{"ended", "stopped", "error"}).contains(mainActivity.playbackState)) {
                mainActivity.playItem(mainActivity.currentIndex);
            } else if (kotlin.jvm.internal.Intrinsics.areEqual(str, "SET_VOLUME") || playerControlsView.handleCommand(str, jSONObject)) {
                mainActivity.sendCommand(str, jSONObject, null);
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
