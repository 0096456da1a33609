package app.pairing

import app.core.CoreClient
import app.transfer.TransferManager
import com.selvivia.src.R

/**
 * Posted once the core answered core.info: shows its version, enables the status controls and
 * creates the session (and, for "dst", the transfer receivers), the same steps HostFragment takes
 * after acquiring its core.
 */
internal class CoreReadyAction(
    private val activity: HostFragment,
    private val version: String,
    private val deviceId: String,
    private val deviceName: String,
    private val client: CoreClient,
) : () -> Unit {
    override fun invoke() {
        val activity = activity
        activity.coreStatus.text = activity.getString(R.string.core_ready, version)
        activity.refresh.isEnabled = true
        activity.swipeRefresh?.isEnabled = true
        // The transport starts on the session's worker, after the session exists.
        activity.session = ClientSession(activity, activity.role, deviceId, deviceName, client, activity.worker,
            PairingEventHandler(activity), false)
            .also { it.executeOnWorker(TransportStartTask(it)) }
        if (activity.role == "dst") {
            activity.eventListener = TransferManager(activity, StateCallback(activity))
            activity.incomingFiles = FileTransfer(activity, client, "file-incoming", StateListener(activity))
        }
        activity.onSessionReady()
    }
}
