/*
 * Runs when a saved storage entry is chosen from a dialog. It closes the dialog, then loads the
 * entry's stored configuration in the background and opens the storage editor with it.
 */
package app.callbacks;

import android.app.AlertDialog;

import com.selvivia.src.RemoteStorageDockerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DialogDismissAction extends Lambda implements Function0 {
    public final AlertDialog dialog;
    public final RemoteStorageDockerActivity activity;
    public final RemoteStorageDockerActivity.SavedStorage entry;

    public DialogDismissAction(AlertDialog dialog, RemoteStorageDockerActivity activity, RemoteStorageDockerActivity.SavedStorage entry) {
        super(0);
        this.dialog = dialog;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final Object invoke() {
        // The dialog closes at once, before the background load starts. A load failure is shown
        // through the StorageErrorToast from runWithFailure.
        dialog.dismiss();
        RemoteStorageDockerActivity activity = this.activity;
        RemoteStorageDockerActivity.SavedStorage saved = entry;
        BaseStorageActivity.runWithFailure(activity, new StorageEntryLoader(activity, saved), new StorageUploadCallback(activity, saved));
        return Unit.INSTANCE;
    }
}
