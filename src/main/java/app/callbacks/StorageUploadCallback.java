/*
 * Success callback that opens the storage dialog for a loaded configuration, keeping the saved
 * entry's id so the dialog edits that entry.
 */
package app.callbacks;

import com.selvivia.src.RemoteStorageDockerActivity;

import app.storage.remote.StorageConfig;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class StorageUploadCallback extends Lambda implements Function1 {
    public final RemoteStorageDockerActivity activity;
    public final RemoteStorageDockerActivity.SavedStorage entry;

    public StorageUploadCallback(RemoteStorageDockerActivity activity, RemoteStorageDockerActivity.SavedStorage entry) {
        super(1);
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final Object invoke(Object value) {
        StorageConfig it = (StorageConfig) value;
        Intrinsics.checkNotNullParameter(it, "it");
        // The protocol comes from the loaded configuration. The last two arguments are passed as
        // empty strings.
        RemoteStorageDockerActivity.Companion.showStorageDialog(activity, it.protocol, entry.id, it, "", "");
        return Unit.INSTANCE;
    }
}
