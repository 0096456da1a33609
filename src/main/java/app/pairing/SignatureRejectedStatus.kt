package app.pairing

import com.selvivia.src.R

/**
 * Posted when the app's signature check refuses: the core status row says so and no core is used.
 */
internal class SignatureRejectedStatus(private val activity: HostFragment) : () -> Unit {
    override fun invoke() {
        activity.coreStatus.setText(R.string.signature_rejected)
    }
}
