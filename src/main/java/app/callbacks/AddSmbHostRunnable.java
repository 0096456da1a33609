package app.callbacks;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.pairing.ActionClickListener;
import app.storage.remote.NetBios;
import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/**
 * Runs on the UI thread for each host that answered the LAN scan. It adds a row for the host to
 * the scan dialog and counts it, so the "nothing found" text stays hidden. Tapping the row opens
 * the SMB form with the host's address filled in.
 */
public final class AddSmbHostRunnable implements Runnable {
    public final AtomicBoolean cancelled;
    public final RemoteStorageDockerActivity activity;
    public final AlertDialog dialog;
    public final Ref.IntRef found;
    public final LinearLayout listLayout;
    public final NetBios.Host host;

    public AddSmbHostRunnable(AtomicBoolean cancelled, RemoteStorageDockerActivity activity, AlertDialog dialog, Ref.IntRef found, LinearLayout listLayout, NetBios.Host host) {
        this.cancelled = cancelled;
        this.activity = activity;
        this.dialog = dialog;
        this.found = found;
        this.listLayout = listLayout;
        this.host = host;
    }

    @Override
    public final void run() {
        // A result that arrives after the scan was cancelled or its dialog closed is dropped.
        if (cancelled.get() || !dialog.isShowing()) {
            return;
        }
        found.element++;
        final NetBios.Host host = this.host;
        // The NetBIOS name is shown with the address; without a name only the address is shown.
        String label = TextUtils.isEmpty(host.name) ? host.address : host.name + " (" + host.address + ")";
        // Mask 6: sp16 in the primary text colour.
        TextView row = BaseStorageActivity.createText(activity, label, 0, 0, 6);
        int padding = activity.dimen(R.dimen.dp12);
        row.setPadding(padding, padding, padding, padding);
        row.setMaxLines(1);
        row.setEllipsize(TextUtils.TruncateAt.END);
        final class OpenHostAction extends Lambda<Unit> implements Function0<Unit> {
            OpenHostAction() { super(0); }

            @Override
            public final Unit invoke() {
                dialog.dismiss();
                RemoteStorageDockerActivity.Companion.showStorageDialog(activity, "smb", null, null, host.address, "");
                return Unit.INSTANCE;
            }
        }
        row.setOnClickListener(new ActionClickListener(4, new OpenHostAction()));
        listLayout.addView(row);
    }
}
