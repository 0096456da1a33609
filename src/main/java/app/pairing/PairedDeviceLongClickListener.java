/*
 * Long-press handler for the paired-devices list. It closes the list dialog and opens a
 * confirmation whose positive button removes the pairing of the pressed entry. The list and the
 * pressed position are passed on so RemovePairingClickListener can find the peer id when the user
 * confirms.
 */
package app.pairing;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selvivia.src.R;

import java.util.List;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;
import ui.icons.TextIcons;

public final class PairedDeviceLongClickListener implements AdapterView.OnItemLongClickListener {
    public final AlertDialog dialog;
    public final HostFragment fragment;
    public final List peers;

    public PairedDeviceLongClickListener(AlertDialog alertDialog, HostFragment hostFragment, List list) {
        this.dialog = alertDialog;
        this.fragment = hostFragment;
        this.peers = list;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        final HostFragment this$0 = this.fragment;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        final List ids = this.peers;
        Intrinsics.checkNotNullParameter(ids, "$ids");
        // The list dialog is dismissed before the confirmation opens, so only one of the two is on
        // screen.
        this.dialog.dismiss();
        WeakHashMap<TextView, TextIcons.IconLayout> cache = TextIcons.iconCache;
        // The confirmation carries the title, the remove and cancel buttons, and the explanatory
        // message; the remove button is wired to RemovePairingClickListener.
        TextIcons.createDialogOptional(this$0, R.string.remove_pairing_title, R.string.remove_pairing, android.R.string.cancel,
                new RemovePairingClickListener(this$0, ids, position), 32).setMessage(R.string.remove_pairing_message).show();
        // Returning true consumes the long press, so no normal item click follows it.
        return true;
    }
}
