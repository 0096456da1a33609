/*
 * Closes a storage dialog and reloads the activity's saved storages. Both happen whatever the
 * reported result. The argument is only unboxed, so a non-Boolean value still throws.
 */
package app.callbacks;

import android.app.AlertDialog;

import com.selvivia.src.RemoteStorageDockerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class StorageDialogAction extends Lambda<Unit> implements Function1<Object, Unit> {
    public final AlertDialog dialog;
    public final RemoteStorageDockerActivity activity;
    public StorageDialogAction(AlertDialog dialog, RemoteStorageDockerActivity activity) {
        super(1);
        this.dialog = dialog;
        this.activity = activity;
    }
    @Override
    public final Unit invoke(Object success) {
        ((Boolean) success).booleanValue();
        this.dialog.dismiss();
        this.activity.loadSavedStorages();
        return Unit.INSTANCE;
    }
}
