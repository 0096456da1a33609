/*
 * Handles a boolean result for a pending media send and drops it when the activity is destroyed, a
 * newer transfer generation has started, or the last known state names a different session.
 * Otherwise a true result imports and sends the media, and a false one asks the user to choose a
 * local file.
 */
package com.selvivia.src

import android.net.Uri

internal class SendMediaWhenSessionMatches(
    private val activity: MainActivity,
    private val generation: Int,
    private val sessionId: String,
    private val uris: List<Uri>,
    private val send: Boolean,
    private val text: String?,
    private val mimeTypes: Map<String, String>?,
    private val append: Boolean,
) : Function1<Boolean, Unit> {
    override fun invoke(result: Boolean) {
        if (activity.destroyed2) return
        if (generation != activity.transferGeneration) return
        if (activity.lastState?.optString("sessionId") != sessionId) return
        if (result) {
            activity.importAndSend(uris, send, text, mimeTypes, append)
        } else {
            activity.status.setText(R.string.media_choose_local_file)
            activity.showToast(R.string.media_choose_local_file)
        }
    }
}
