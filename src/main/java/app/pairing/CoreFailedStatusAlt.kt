package app.pairing

import com.selvivia.src.R

/**
 * Posted when the core cannot be linked (a LinkageError, such as a missing native library); it
 * reports the same failure as CoreFailedStatus.
 */
internal class CoreFailedStatusAlt(private val activity: HostFragment) : () -> Unit {
    override fun invoke() {
        activity.coreStatus.setText(R.string.core_failed)
    }
}
