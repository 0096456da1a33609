/*
 * Shows a toast only on a false result, picking the stream or webpage failure message by isStream.
 */
package com.selvivia.src

internal class ShowSendFailure(
    private val activity: MainActivity,
    private val isStream: Boolean,
) : Function1<Boolean, Unit> {
    override fun invoke(ok: Boolean) {
        if (!ok) {
            activity.showToast(if (isStream) R.string.stream_send_failed else R.string.webpage_send_failed)
        }
    }
}
