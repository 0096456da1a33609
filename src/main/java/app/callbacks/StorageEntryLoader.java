/*
 * Background action that reads a saved storage entry's configuration from the secure repository by
 * its id.
 */
package app.callbacks;

import com.selvivia.src.RemoteStorageDockerActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StorageEntryLoader extends Lambda implements Function0 {
    public final RemoteStorageDockerActivity activity;
    public final RemoteStorageDockerActivity.SavedStorage entry;

    public StorageEntryLoader(RemoteStorageDockerActivity activity, RemoteStorageDockerActivity.SavedStorage entry) {
        super(0);
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final Object invoke() {
        // Runs on the executor thread; its return value goes to StorageUploadCallback.
        return activity.getRepository().readEntry(entry.id);
    }
}
