/*
 * Handles a click in one of several dialogs, chosen by kind. Kinds 0 and 1 answer a
 * FileExchangeActivity yes/no prompt through dismissOnce, passing true and false respectively. Any
 * other kind applies an audio track choice made in a list dialog of a PlayerControlsView. The
 * three Object fields hold the values each case captured, and onClick casts them back to their
 * types.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.widget.Toast;

import app.media.AudioTrackOption;
import app.media.PlayerControlsView;
import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.R;

import java.util.List;

import org.json.JSONObject;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object data;
    public final Object owner;
    public final Object extra;

    /**
     * Note the argument order: obj becomes data, and kind comes last. For kinds 0 and 1, data is
     * the answered flag, owner the activity and extra the answer callback; otherwise data is the
     * view, owner the media id and extra the option list.
     */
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
                    kotlin.jvm.internal.Ref.BooleanRef booleanRef = (kotlin.jvm.internal.Ref.BooleanRef) data;
                    FileExchangeActivity fileExchangeActivity = (FileExchangeActivity) owner;
                    kotlin.jvm.functions.Function1 booleanCallback = (kotlin.jvm.functions.Function1) extra;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(booleanRef, "$answered");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileExchangeActivity, "this$0");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(booleanCallback, "$answer");
                    FileExchangeActivity.dismissOnce(booleanRef, fileExchangeActivity, booleanCallback, true);
                    return;
                case 1:
                    kotlin.jvm.internal.Ref.BooleanRef booleanRef2 = (kotlin.jvm.internal.Ref.BooleanRef) data;
                    FileExchangeActivity fileExchangeActivity2 = (FileExchangeActivity) owner;
                    kotlin.jvm.functions.Function1 booleanCallback2 = (kotlin.jvm.functions.Function1) extra;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(booleanRef2, "$answered");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fileExchangeActivity2, "this$0");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(booleanCallback2, "$answer");
                    FileExchangeActivity.dismissOnce(booleanRef2, fileExchangeActivity2, booleanCallback2, false);
                    return;
                default:
                    PlayerControlsView playerControlsView = (PlayerControlsView) data;
                    String str = (String) owner;
                    List list = (List) extra;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(playerControlsView, "this$0");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "$mediaId");
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "$options");
                    // The choice is applied only if the player still plays the media the dialog
                    // was opened for; otherwise a failure toast appears and no command is sent.
                    if (!kotlin.jvm.internal.Intrinsics.areEqual(playerControlsView.player.getPlayback().playbackId, str)) {
                        Toast.makeText(playerControlsView.getContext(), R.string.audio_track_failed, Toast.LENGTH_SHORT).show();
                    } else {
                        kotlin.jvm.functions.Function2 commandHandler = playerControlsView.onCommand;
                        // Row 0 stands for no track and sends JSON null; the other rows are offset
                        // by one into the options, so tapping row 2 sends the id of list.get(1).
                        commandHandler.invoke("SET_AUDIO_TRACK", new JSONObject().put("mediaId", str).put("trackId", i == 0 ? JSONObject.NULL : ((AudioTrackOption) list.get(i - 1)).id));
                    }
                    // The dialog closes in both branches.
                    dialogInterface.dismiss();
                    return;
            }
        } catch (Throwable thrown) {
            // JSONObject.put can throw the checked JSONException, which is rethrown unchanged
            // rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
