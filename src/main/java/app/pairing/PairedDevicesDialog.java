package app.pairing;

import android.app.AlertDialog;

import com.selvivia.src.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import ui.icons.TextIcons;

/**
 * Receives the stored pairings from LoadPeersTask and lists them by name. A tap connects to the
 * device, a long press asks whether to remove its pairing.
 */
public final class PairedDevicesDialog extends Lambda implements Function1 {
    public final HostFragment activity;

    public PairedDevicesDialog(HostFragment activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object object) {
        List peers = (List) object;
        Intrinsics.checkNotNullParameter(peers, "peers");
        HostFragment activity = this.activity;
        // The result can arrive after the screen is gone, and a dialog on it would leak.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return Unit.INSTANCE;
        }
        String[] names = new String[peers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((ClientSession.PairedPeer) peers.get(i)).name;
        }
        AlertDialog dialog = TextIcons.createDialog(activity, R.string.manage_pairing, null, android.R.string.cancel, null, null)
            .setItems(names, new DialogClickListener(activity, peers, 0))
            .create();
        // The list view exists only once the dialog is created, so the long press is attached here.
        dialog.getListView().setOnItemLongClickListener(new PairedDeviceLongClickListener(dialog, activity, peers));
        dialog.show();
        return Unit.INSTANCE;
    }
}
