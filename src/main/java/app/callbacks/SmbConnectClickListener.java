/*
 * Dialog button handler that opens the storage dialog for a new SMB entry. It passes type "smb",
 * null for the next two arguments and empty strings for the last two, and ignores which button was
 * pressed.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.selvivia.src.RemoteStorageDockerActivity;
import kotlin.jvm.internal.Intrinsics;

public final class SmbConnectClickListener implements DialogInterface.OnClickListener {
    public final RemoteStorageDockerActivity activity;

    public SmbConnectClickListener(RemoteStorageDockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        RemoteStorageDockerActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        RemoteStorageDockerActivity.Companion.showStorageDialog(activity, "smb", null, null, "", "");
    }

}
