/*
 * Handles view clicks. Kind 0 hands the clicked view to a HostFragment held in the activity field.
 * Any other kind opens the system folder picker to choose a save directory. The picked folder
 * returns under MainActivity.REQUEST_SAVE_DIRECTORY.
 */
package app.pairing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.selvivia.src.MainActivity;
import com.selvivia.src.R;
import kotlin.jvm.internal.Intrinsics;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;

    public ViewClickListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Kind 0 requires the stored object to be a HostFragment; anything else throws
                // ClassCastException.
                HostFragment host = (HostFragment) activity;
                Intrinsics.checkNotNullParameter(host, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                host.onAnchorReady(view);
                return;
            default:
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "$activity");
                FileSaver.INSTANCE.getClass();
                try {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    // Flags 67 grant read, write and persistable URI permission, so the chosen
                    // folder can be reused after the result.
                    intent.addFlags(67);
                    activity.startActivityForResult(intent, MainActivity.REQUEST_SAVE_DIRECTORY);
                    return;
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.picker_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
