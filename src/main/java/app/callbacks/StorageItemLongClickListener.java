/*
 * Long-press handler on the saved-storage list that opens an options dialog for the pressed entry,
 * with edit, rename and delete buttons. Each button's action receives the dialog and the entry,
 * and the dialog is stored in activity.dialog before it is shown. Returning true consumes the long
 * press, so no ordinary item click follows.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;
import kotlin.jvm.internal.Intrinsics;
import ui.icons.TextIcons;

public final class StorageItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final RemoteStorageDockerActivity activity;

    public StorageItemLongClickListener(RemoteStorageDockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
        RemoteStorageDockerActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        RemoteStorageDockerActivity.SavedStorage item = activity.savedStorages.get(pos);
        ViewGroup layout = activity.createPaddedLayout();
        int flags = 52;
        AlertDialog dialog = TextIcons.createDialogOptional(activity, R.string.storage_edit, null, R.string.storage_cancel, null, flags)
                .setView(layout)
                .create();
        ViewGroup container = layout;
        // The buttons are added after the dialog is created because each action needs the dialog
        // instance itself.
        container.addView(activity.createButton(R.string.storage_edit, new DialogDismissAction(dialog, activity, item)));
        container.addView(activity.createButton(R.string.storage_rename, new RenameDialogAction(dialog, activity, item)));
        container.addView(activity.createButton(R.string.storage_delete, new DeleteStorageAction(dialog, activity, item)));
        activity.dialog = dialog;
        dialog.show();
        return true;
    }
}
