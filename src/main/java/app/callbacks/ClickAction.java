/*
 * Handles clicks for two dialogs, with the roles of target, payload and extra fixed by kind. Kind
 * 0 submits text typed in the file exchange dialog to a background task. Any other kind removes a
 * media item row in the main activity and may cancel its running transfer. When every item has
 * been removed, it resets transfers. Failures escape through sneakyThrow.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.async.ScheduledAction;
import app.pairing.HostFragment;

import com.selvivia.src.FileExchangeActivity;
import com.selvivia.src.MainActivity;
import com.selvivia.src.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ClickAction implements View.OnClickListener {
    /**
     * 0 means the text dialog's submit button. Any other value means removing a media row.
     */
    public final int kind;
    public final KeyEvent.Callback extra;
    public final Object payload;
    public final KeyEvent.Callback target;
    public ClickAction(KeyEvent.Callback target, Object payload, KeyEvent.Callback extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }
    @Override
    public final void onClick(android.view.View view) {
        try {
            switch (this.kind) {
                case 0: {
                    final EditText input = (EditText) this.target;
                    final FileExchangeActivity activity = (FileExchangeActivity) this.payload;
                    final AlertDialog dialog = (AlertDialog) this.extra;
                    String text = input.getText().toString();
                    boolean emptyText = StringsKt.isBlank(text);
                    // Blank or whitespace-only text shows an error on the field and leaves the
                    // dialog open.
                    if (emptyText) {
                        input.setError(activity.getString(R.string.exchange_text_empty));
                        break;
                    }
                    // The dismiss listener is detached first, so DismissAction does not store the
                    // submitted text as a draft. The draft is then cleared here.
                    dialog.setOnDismissListener(null);
                    activity.textDraft = "";
                    activity.pairingDialog = null;
                    dialog.dismiss();
                    // Marked busy and redrawn before the send starts, so the board reflects the
                    // pending work at once.
                    activity.busy = true;
                    activity.refreshBoard();
                    activity.executor.execute(new ScheduledAction(activity, text, 21));
                    break;
                }
                default: {
                    final MainActivity activity = (MainActivity) this.target;
                    final MainActivity.MediaItem item = (MainActivity.MediaItem) this.payload;
                    final LinearLayout row = (LinearLayout) this.extra;
                    int index = activity.mediaItems.indexOf(item);
                    // The item is no longer in the list, so the click does nothing.
                    if (index < 0) {
                        break;
                    }
                    boolean wasAdded = activity.removedIds.add(item.id);
                    // A second click on an already removed item is ignored, because the set
                    // rejects the duplicate id.
                    if (!wasAdded) {
                        break;
                    }
                    boolean wasCurrent = index == activity.currentIndex;
                    if (wasCurrent) {
                        // FILE_CANCEL is sent only for the current item and only when a transfer
                        // id is set.
                        boolean activeTransfer = activity.transferId.length() > 0;
                        if (activeTransfer) {
                            JSONObject body = new JSONObject().put("transferId", activity.transferId);
                            activity.sendCommand("FILE_CANCEL", body, null);
                        }
                    }
                    ViewGroup transferArea = activity.transferArea;
                    if (transferArea == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("transferArea");
                        transferArea = null;
                    }
                    transferArea.removeView(row);
                    // The removed item goes in the first list and the second list is empty.
                    activity.reloadMedia(CollectionsKt.listOf(item), kotlin.collections.CollectionsKt.emptyList());
                    List<MainActivity.MediaItem> items = activity.mediaItems;
                    boolean all = true;
                    // An empty list leaves all as true, so transfers are reset too.
                    if ((!(items instanceof Collection) || !items.isEmpty())) {
                        Iterator<MainActivity.MediaItem> iterator = items.iterator();
                        for (;;) {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            boolean containsKey = activity.removedIds.contains(iterator.next().id);
                            if (!containsKey) {
                                all = false;
                                break;
                            }
                        }
                    }
                    // For example, with items a and b, removing a leaves b outstanding, and then
                    // removing b triggers the reset.
                    if (all) {
                        activity.resetTransfers();
                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw only satisfies the compiler, and the original
            // exception reaches the caller unwrapped.
            throw sneakyThrow(thrown);
        }
        return;
    }
    // rethrows checked exceptions such as JSONException unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
