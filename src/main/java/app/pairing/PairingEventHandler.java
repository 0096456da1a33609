/*
 * Routes events from a ClientSession into the HostFragment, updating its connection, peer and
 * pairing-prompt state and its views. When the link drops, connection changes cancel transfers and
 * clear the stored acknowledgement. They also resolve the attached peer and refresh the status
 * text, disconnect button and device list. Peer-list updates count newly seen ids for a toast.
 * Command packets are dispatched by type to the file-transfer and download components, and the
 * boolean result goes back through the callback. Several methods read lateinit views and the
 * prompt controller, and throw if the fragment has not set them up yet.
 */
package app.pairing;

import android.view.View;
import android.widget.TextView;

import com.selvivia.src.R;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.remote.RemoteFile;
import app.transfer.DownloadTask;
import app.transfer.TransferManager;
import app.storage.remote.RemoteStorageWire;
import kotlin.jvm.internal.Intrinsics;

public final class PairingEventHandler implements ClientSession.Listener {
    public final HostFragment activity;

    public PairingEventHandler(HostFragment activity) {
        this.activity = activity;
    }

    @Override
    public final void onCommand(JSONObject packet, CompleteCallback onResult) throws UnknownHostException, JSONException {
        // The reply is whatever handleMessage returns, so unknown or refused packets answer false.
        // A JSONException propagates and no reply is sent.
        onResult.invoke(handleMessage(packet));
    }

    @Override
    public final void onAck(JSONObject data) {
        // Stores the acknowledgement data. handleMessage later reads its sessionId for downloads
        // and passes it to FileTransfer.offer.
        this.activity.lastState = data;
    }

    @Override
    public final void onConnectionStateChanged(String name, String peerId, boolean connecting) {
        boolean connected;
        CharSequence text;
        HostFragment hostFragment = this.activity;
        // busy is cleared once an attempt starts or a connection exists. A plain idle notice (no
        // name, not connecting) leaves busy unchanged.
        if (connecting || name != null) {
            hostFragment.busy = false;
        }
        // A null name means no live connection. Both transfer components are told to cancel and
        // the stored acknowledgement is dropped, so later FILE_REMOTE and FILE_OFFER packets are
        // refused.
        if (name == null) {
            FileTransfer fileTransfer = hostFragment.incomingFiles;
            if (fileTransfer != null) {
                fileTransfer.cancelIfCurrent(null);
            }
            TransferManager transferManager = hostFragment.eventListener;
            if (transferManager != null) {
                transferManager.cancel(null);
            }
            hostFragment.lastState = null;
        }
        hostFragment.connectedName = name;
        hostFragment.attachedPeerId = peerId;
        // Resolves the peer for peerId by searching the discovered peers first. If none matches,
        // the previously attached peer is kept when its id still matches; otherwise the result is
        // null. For example, a peer no longer advertised stays attached while the id is unchanged.
        LanPeer peer = null;
        if (peerId != null) {
            Iterator<LanPeer> it = hostFragment.peers.iterator();
            while (true) {
                if (it.hasNext()) {
                    LanPeer next = it.next();
                    if (Intrinsics.areEqual(next.id, peerId)) {
                        peer = next;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (peer == null) {
                peer = hostFragment.attachedPeer;
                if (!(peer != null && Intrinsics.areEqual(peer.id, peerId))) {
                    peer = null;
                }
            }
        }
        hostFragment.attachedPeer = peer;
        // A connection counts as well as an attempt, so the disconnect button stays enabled after
        // success.
        hostFragment.connecting = connecting || name != null;
        View view = hostFragment.disconnectButton;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("disconnect");
            throw null;
        }
        view.setEnabled(hostFragment.connecting);
        // The pairing prompt survives only while connecting. Once connected or idle, any pending
        // request is dropped and the dialog is closed.
        if (!connecting) {
            PairingDialogController pairingDialogController = hostFragment.pairingPrompt;
            if (pairingDialogController == null) {
                Intrinsics.throwUninitializedPropertyAccessException("pairingPrompt");
                throw null;
            }
            pairingDialogController.request = null;
            pairingDialogController.dismissDialog();
        }
        TextView textView = hostFragment.connectionStatus;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("connectionStatus");
            throw null;
        }
        // Shows the connected text with the peer name highlighted; otherwise it shows the
        // connecting or idle text.
        if (name != null) {
            String string = hostFragment.getString(R.string.status_connected, name);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.status_connected, name)");
            text = hostFragment.colorPeerName(string, name, true);
        } else {
            text = hostFragment.getString(connecting ? R.string.connecting : R.string.status_idle);
        }
        textView.setText(text);
        hostFragment.showDevices();
        // onBusyChanged receives whether a connection is established (a name is present), not the
        // busy flag.
        if (name != null) {
            connected = true;
        } else {
            connected = false;
        }
        hostFragment.onBusyChanged(connected);
    }

    @Override
    public final void onDisconnected() {
        // Applies the same prompt reset used when leaving the connecting phase; no connection
        // state is touched here.
        PairingDialogController pairingDialogController = this.activity.pairingPrompt;
        if (pairingDialogController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pairingPrompt");
            throw null;
        }
        pairingDialogController.request = null;
        pairingDialogController.dismissDialog();
    }

    @Override
    public final void onFileStatus(JSONObject packet) {
        this.activity.restoreState(packet);
    }

    /**
     * Handles one command packet and returns whether it was accepted. The "type" field selects the
     * action and unknown types return false. A missing "type" or "payload" makes org.json throw
     * JSONException to the caller.
     */
    public final boolean handleMessage(JSONObject packet) throws UnknownHostException, JSONException {
        HostFragment hostFragment = this.activity;
        String string = packet.getString("type");
        if (string != null) {
            String str = null;
            switch (string) {
                // Starts a download only when a TransferManager exists, a sessionId has been
                // acknowledged and no job is running.
                case "FILE_REMOTE": {
                    TransferManager transferManager = hostFragment.eventListener;
                    if (transferManager != null) {
                        JSONObject jsonObject = packet.getJSONObject("payload");
                        Intrinsics.checkNotNullExpressionValue(jsonObject, "packet.getJSONObject(\"payload\")");
                        JSONObject jSONObject = hostFragment.lastState;
                        if (jSONObject != null) {
                            str = jSONObject.getString("sessionId");
                        }
                        if (str == null) {
                            return false;
                        }
                        // The check of currentJob and the assignment of the new job happen under
                        // the manager's lock, so two packets cannot both start a download.
                        synchronized (transferManager) {
                            if (transferManager.currentJob != null) {
                                return false;
                            }
                            RemoteFile remoteFileGetFile = RemoteStorageWire.parseRemoteFile(jsonObject);
                            String id = jsonObject.getString("transferId");
                            FileSaver fileSaver = FileSaver.INSTANCE;
                            String string2 = jsonObject.getString("name");
                            Intrinsics.checkNotNullExpressionValue(string2, "payload.getString(\"name\")");
                            fileSaver.getClass();
                            // The sender-supplied name is sanitized before it is used as the saved
                            // file name.
                            String strSanitizeFileName = FileSaver.sanitizeFileName(string2);
                            String string3 = jsonObject.getString("mimeType");
                            Intrinsics.checkNotNullExpressionValue(id, "id");
                            TransferManager.Job job2 = new TransferManager.Job(id);
                            // currentJob is set before the task is queued, so a second FILE_REMOTE
                            // during the download is refused by the check above.
                            transferManager.currentJob = job2;
                            transferManager.executor.execute(new DownloadTask(job2, transferManager, remoteFileGetFile, strSanitizeFileName, string3, id, str));
                            return true;
                        }
                    }
                    return false;
                }
                // Offers go to FileTransfer together with the acknowledged state. Without that
                // state, or without a FileTransfer, the offer is refused.
                case "FILE_OFFER":
                    FileTransfer fileTransfer2 = hostFragment.incomingFiles;
                    if (fileTransfer2 != null) {
                        JSONObject jsonObject2 = packet.getJSONObject("payload");
                        Intrinsics.checkNotNullExpressionValue(jsonObject2, "packet.getJSONObject(\"payload\")");
                        JSONObject jSONObject2 = hostFragment.lastState;
                        if (jSONObject2 == null) {
                            return false;
                        }
                        return fileTransfer2.offer(jsonObject2, jSONObject2);
                    }
                    return false;
                case "STORAGE_PROBE":
                    // Answers true only when this device's role is "dst".
                    return Intrinsics.areEqual(hostFragment.getRole(), "dst");
                case "FILE_CANCEL":
                    // Cancels this transfer id in both components. The reply is true even when
                    // neither component exists.
                    String string4 = packet.getJSONObject("payload").getString("transferId");
                    FileTransfer fileTransfer3 = hostFragment.incomingFiles;
                    if (fileTransfer3 != null) {
                        fileTransfer3.cancelIfCurrent(string4);
                    }
                    TransferManager transferManager3 = hostFragment.eventListener;
                    if (transferManager3 != null) {
                        transferManager3.cancel(string4);
                        return true;
                    }
                    return true;
            }
        } else {
            hostFragment.getClass();
        }
        return false;
    }

    @Override
    public final void onPeerNameChanged(String connectionId, String name, String code) {
        HostFragment hostFragment = this.activity;
        PairingDialogController pairingDialogController = hostFragment.pairingPrompt;
        if (pairingDialogController == null) {
            Intrinsics.throwUninitializedPropertyAccessException("pairingPrompt");
            throw null;
        }
        // The callback carries the connection id back with the user's answer. Any earlier prompt
        // is discarded before the new request is stored and shown, so only the latest request is
        // pending.
        PairingConfirmCallback pairingConfirmCallback = new PairingConfirmCallback(hostFragment, connectionId);
        pairingDialogController.request = null;
        pairingDialogController.dismissDialog();
        pairingDialogController.request = new PairingDialogController.PairingRequest(name, code, pairingConfirmCallback);
        pairingDialogController.showPairingDialog();
    }

    @Override
    public final void onPeersChanged(List<LanPeer> devices) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        HostFragment hostFragment = this.activity;
        // A list equal element by element causes no redraw and no toast.
        if (Intrinsics.areEqual(hostFragment.peers, devices)) {
            return;
        }
        // Counts devices whose id is not in the current list. For example, old [a, b] and new [b,
        // c, d] gives 2.
        int newCount = 0;
        if (!devices.isEmpty()) {
            Iterator<LanPeer> it = devices.iterator();
            newCount = 0;
            while (it.hasNext()) {
                LanPeer next = it.next();
                List<LanPeer> list = hostFragment.peers;
                boolean isNew = true;
                if (!(list instanceof Collection) || !list.isEmpty()) {
                    Iterator<LanPeer> it2 = list.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        if (Intrinsics.areEqual(it2.next().id, next.id)) {
                            isNew = false;
                            break;
                        }
                    }
                }
                if (isNew) {
                    newCount++;
                    // Guards the int counter against wrapping to a negative value.
                    if (newCount < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
            }
        }
        hostFragment.peers = devices;
        hostFragment.showDevices();
        // The toast appears only when at least one new id arrived, so removals alone just redraw
        // the list.
        if (newCount > 0) {
            hostFragment.showToast(R.string.devices_found, String.valueOf(newCount));
        }
    }

    @Override
    public final void onPlayback(JSONObject packet) {
        this.activity.onStatusReceived(packet);
    }

    @Override
    public final void showError(int messageResId, String... args) {
        boolean failed;
        HostFragment hostFragment = this.activity;
        // Only the two failure messages clear busy and redraw the device list. Other ids, such as
        // connection_success, only show a toast.
        if (messageResId != R.string.operation_failed && messageResId != R.string.connection_failed) {
            failed = false;
        } else {
            failed = true;
        }
        if (failed) {
            hostFragment.busy = false;
            hostFragment.showDevices();
        }
        hostFragment.showToast(messageResId, Arrays.copyOf(args, args.length));
    }
}
