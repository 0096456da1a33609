package app.callbacks;

import android.content.DialogInterface;
import android.widget.Toast;

import app.media.AudioTrackOption;
import app.media.PlayerControlsView;
import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.R;

import java.util.List;

import org.json.JSONObject;

/**
 * One listener for three dialogs, chosen by kind. Kinds 0 and 1 are the yes and no buttons of a
 * FileExchangeActivity confirmation. Any other kind is an audio-track choice.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object data;
    public final Object owner;
    public final Object extra;

    public DialogClickListener(Object obj, Object owner, Object extra, int kind) {
        this.kind = kind;
        this.data = obj;
        this.owner = owner;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            int kind = this.kind;
            Object extra = this.extra;
            Object owner = this.owner;
            Object data = this.data;
            switch (kind) {
                case 0:
                    u4.l_2 booleanRef = (u4.l_2) data;
                    FileExchangeActivity fileExchangeActivity = (FileExchangeActivity) owner;
                    t4.l_2 booleanCallback = (t4.l_2) extra;
                    u4.i_2.e(booleanRef, "$answered");
                    u4.i_2.e(fileExchangeActivity, "this$0");
                    u4.i_2.e(booleanCallback, "$answer");
                    // Kind 0 answers true and kind 1 answers false. Both pass the same $answered
                    // reference to dismissOnce.
                    FileExchangeActivity.dismissOnce(booleanRef, fileExchangeActivity, booleanCallback, true);
                    return;
                case 1:
                    u4.l_2 booleanRef2 = (u4.l_2) data;
                    FileExchangeActivity fileExchangeActivity2 = (FileExchangeActivity) owner;
                    t4.l_2 booleanCallback2 = (t4.l_2) extra;
                    u4.i_2.e(booleanRef2, "$answered");
                    u4.i_2.e(fileExchangeActivity2, "this$0");
                    u4.i_2.e(booleanCallback2, "$answer");
                    FileExchangeActivity.dismissOnce(booleanRef2, fileExchangeActivity2, booleanCallback2, false);
                    return;
                default:
                    PlayerControlsView playerControlsView = (PlayerControlsView) data;
                    String str = (String) owner;
                    List list = (List) extra;
                    u4.i_2.e(playerControlsView, "this$0");
                    u4.i_2.e(str, "$mediaId");
                    u4.i_2.e(list, "$options");
                    // If the player has moved to another media since the list was built, the
                    // choice is stale. A toast is shown instead of sending it.
                    if (!u4.i_2.a(playerControlsView.player.currentMedia().id, str)) {
                        Toast.makeText(playerControlsView.getContext(), R.string.audio_track_failed, 0).show();
                    } else {
                        t4.p_2 commandHandler = playerControlsView.commandHandler;
                        // Item 0 means no track and sends JSON null. Later items map to options[i
                        // - 1], so item 2 selects options[1].
                        commandHandler.c("SET_AUDIO_TRACK", new JSONObject().put("mediaId", str).put("trackId", i == 0 ? JSONObject.NULL : ((AudioTrackOption) list.get(i - 1)).id));
                    }
                    // The dialog is dismissed whether or not the command was sent.
                    dialogInterface.dismiss();
                    return;
            }
        } catch (Throwable thrown) {
            // JSONException from put leaves unchanged, without a throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
