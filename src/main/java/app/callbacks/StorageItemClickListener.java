/*
 * Row tap handler shared by the two storage screens and chosen by mode. On the saved-storage list
 * it opens the explorer for the tapped storage, passing on the download flag and session id it was
 * started with. In the explorer it enters directories or toggles file selection, capped at 28
 * paths, then refreshes the UI.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import app.pairing.MimeTypes;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;
import com.selvivia.src.RemoteStorageExplorerActivity;
import kotlin.jvm.internal.Intrinsics;
import app.storage.remote.StorageEntry;

public final class StorageItemClickListener implements AdapterView.OnItemClickListener {
    public final BaseStorageActivity storage;
    /**
     * 0 means the saved-storage list and any other value means the explorer. storage is cast to
     * match, so a mismatched pair fails with ClassCastException.
     */
    public final int mode;

    public StorageItemClickListener(BaseStorageActivity storage, int mode) {
        this.mode = mode;
        this.storage = storage;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int index, long id) {
        switch (mode) {
            case 0: // RemoteStorageDockerActivity
                RemoteStorageDockerActivity docker = (RemoteStorageDockerActivity) storage;
                Intrinsics.checkNotNullParameter(docker, "this$0");
                RemoteStorageDockerActivity.SavedStorage item = docker.savedStorages.get(index);
                docker.startActivity(new Intent(docker, RemoteStorageExplorerActivity.class)
                        .putExtra("remoteStorageId", item.id)
                        .putExtra("remoteDownload", docker.getIntent().getBooleanExtra("remoteDownload", false))
                        .putExtra("remoteSession", docker.getIntent().getStringExtra("remoteSession")));
                return;

            default: // RemoteStorageExplorerActivity
                RemoteStorageExplorerActivity explorer = (RemoteStorageExplorerActivity) storage;
                Intrinsics.checkNotNullParameter(explorer, "this$0");
                StorageEntry entry = explorer.visibleEntries.get(index);
                // Directories are entered even while loading; file taps are ignored until loading
                // ends.
                if (entry.directory) {
                    explorer.navigateTo(entry.path);
                } else if (!explorer.loading) {
                    // In download mode any file can be picked; otherwise only files whose name
                    // resolves to a MIME type.
                    if (explorer.isDownload() || MimeTypes.resolveMimeType(entry.name, null) != null) {
                        // remove returning true means the tap deselected the path, so the limit is
                        // checked only when adding. Example: with 28 paths selected, tapping a
                        // selected file drops the count to 27, while tapping a new one shows the
                        // limit toast and leaves the selection unchanged.
                        if (!explorer.selectedPaths.remove(entry.path)) {
                            if (   explorer.selectedPaths.size() >= (explorer.isDownload()
                                    ? 28
                                    : 28)) {
                                Toast.makeText(explorer,
                                        explorer.getString(R.string.storage_selection_limit,
                                                String.valueOf(explorer.isDownload()
                                                        ? 28
                                                        : 28)),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            explorer.selectedPaths.add(entry.path);
                        }
                        explorer.refreshUi();
                    }
                }
                return;
        }
    }

}
