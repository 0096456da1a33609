package app.pairing

import com.selvivia.src.R

/**
 * Posted when starting the core or its first call throws an exception.
 */
internal class CoreFailedStatus(private val activity: HostFragment) : () -> Unit {
    override fun invoke() {
        activity.coreStatus.setText(R.string.core_failed)
    }
}
