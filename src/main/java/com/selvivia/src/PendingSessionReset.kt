/*
 * Stops casting only when reachability fails and the active session is still the one captured.
 */
package com.selvivia.src

internal class PendingSessionReset(
    private val activity: MainActivity,
    private val sessionId: String,
) : Function1<Boolean, Unit> {
    override fun invoke(reachable: Boolean) {
        if (!reachable && activity.activeSessionId == sessionId) {
            activity.stopCast()
        }
    }
}
