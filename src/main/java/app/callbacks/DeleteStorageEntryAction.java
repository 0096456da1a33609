/*
 * Removes one saved storage entry when invoked: the entry's file in the activity's SecureStore is
 * deleted while the store's lock is held, then the preference stored under the same id is removed.
 */
package app.callbacks;

import app.transfer.SecureStore;
import com.selvivia.src.RemoteStorageDockerActivity;

public final class DeleteStorageEntryAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final RemoteStorageDockerActivity activity;
    public final RemoteStorageDockerActivity.SavedStorage item;

    public DeleteStorageEntryAction(RemoteStorageDockerActivity remoteStorageDockerActivity, RemoteStorageDockerActivity.SavedStorage savedStorage) {
        super(0);
        this.activity = remoteStorageDockerActivity;
        this.item = savedStorage;
    }

    @Override
    public final Object invoke() {
        SecureStore store = this.activity.getRepository();
        String str = this.item.id;
        synchronized (store) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "id");
            store.fileFor(str).delete();
        }
        // commit writes synchronously, so invoke returns its Boolean result; the result of the
        // file delete is not checked.
        return this.activity.getPreferences().edit().remove(this.item.id).commit();
    }
}
