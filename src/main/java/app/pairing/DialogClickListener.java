/*
 * Dialog click listener that dispatches on a type code fixed at construction. Type 0 connects the
 * host to the peer picked from a paired-peer list, and any other type deletes a saved remote
 * storage entry and then refreshes. The target and argument are cast to whatever each branch
 * needs, so the listener must be built with a matching target, argument and type.
 */
package app.pairing;

import android.content.DialogInterface;

import app.callbacks.BaseStorageActivity;
import app.callbacks.DeleteStorageEntryAction;
import app.callbacks.StorageRefreshAction;
import app.locale.BaseLocaleActivity;

import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects the paired-peer branch; every other value selects the storage-delete branch.
     */
    public final int type;
    public final BaseLocaleActivity target;
    /**
     * A List of ClientSession.PairedPeer for type 0, and a SavedStorage item otherwise.
     */
    public final Object argument;

    public DialogClickListener(BaseLocaleActivity baseLocaleActivity, Object element, int type) {
        this.type = type;
        this.target = baseLocaleActivity;
        this.argument = element;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int i = this.type;
        Object element = this.argument;
        BaseLocaleActivity baseLocaleActivity = this.target;
        switch (i) {
            case 0:
                HostFragment hostFragment = (HostFragment) baseLocaleActivity;
                List list = (List) element;
                Intrinsics.checkNotNullParameter(hostFragment, "this$0");
                Intrinsics.checkNotNullParameter(list, "$ids");
                // Only a host whose role is src acts; in any other role the click is ignored.
                if (Intrinsics.areEqual(hostFragment.getRole(), "src")) {
                    LanPeer lanPeer = null;
                    // First choice: a peer in the host's current peer list whose id equals the
                    // picked entry's id.
                    Iterator<LanPeer> iterator = hostFragment.peers.iterator();
                    while (iterator.hasNext()) {
                        LanPeer candidate = iterator.next();
                        if (Intrinsics.areEqual(candidate.id, ((ClientSession.PairedPeer) list.get(which)).id)) {
                            lanPeer = candidate;
                            break;
                        }
                    }
                    // Next the host's attached peer if its id matches, and last the address stored
                    // with the paired entry, which may itself be null.
                    if (lanPeer == null) {
                        LanPeer find = null;
                        LanPeer attachedPeer = hostFragment.attachedPeer;
                        if (attachedPeer != null) {
                            String str = ((ClientSession.PairedPeer) list.get(which)).id;
                            if (Intrinsics.areEqual(attachedPeer.id, str)) {
                                find = attachedPeer;
                            }
                        }
                        lanPeer = find == null ? ((ClientSession.PairedPeer) list.get(which)).address : find;
                    }
                    if (lanPeer != null) {
                        hostFragment.connectToPeer(lanPeer);
                        return;
                    }
                    // Reached only when no listed, attached or stored peer was found.
                    hostFragment.showToast(R.string.connection_failed);
                    return;
                }
                return;
            default:
                RemoteStorageDockerActivity remoteStorageDockerActivity = (RemoteStorageDockerActivity) baseLocaleActivity;
                RemoteStorageDockerActivity.SavedStorage savedStorage = (RemoteStorageDockerActivity.SavedStorage) element;
                Intrinsics.checkNotNullParameter(remoteStorageDockerActivity, "this$0");
                Intrinsics.checkNotNullParameter(savedStorage, "$item");
                BaseStorageActivity.runWithFailure(remoteStorageDockerActivity, new DeleteStorageEntryAction(remoteStorageDockerActivity, savedStorage), new StorageRefreshAction(remoteStorageDockerActivity));
                return;
        }
    }
}
