package app.callbacks;

import com.selvivia.src.RemoteStorageDockerActivity;

import app.storage.remote.StorageConfig;
import j4.Unit;
import t4.Function1;
import u4.Intrinsics;
import u4.Lambda;

public final class StorageUploadCallback extends Lambda implements Function1 {
    public final RemoteStorageDockerActivity activity;
    public final RemoteStorageDockerActivity.SavedStorage entry;

    public StorageUploadCallback(RemoteStorageDockerActivity activity, RemoteStorageDockerActivity.SavedStorage entry) {
        super(1);
        this.activity = activity;
        this.entry = entry;
    }

    /**
     * Opens the storage dialog with the loaded config's protocol, the saved entry's id and the
     * config itself.
     */
    @Override
    public final Object invoke(Object value) {
        StorageConfig it = (StorageConfig) value;
        Intrinsics.e(it, "it");
        RemoteStorageDockerActivity.showStorageDialog(activity, it.protocol, entry.id, it, null, null, 24);
        return Unit.a;
    }
}
