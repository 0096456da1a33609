/*
 * Issues one media.remove call per item, in list order, on the given core, discarding each result.
 */
package com.selvivia.src

import app.core.CoreClient
import org.json.JSONObject

internal class RemoveAllMediaAction(
    private val items: List<MainActivity.MediaItem>,
) : Function1<CoreClient, Unit> {
    override fun invoke(core: CoreClient) {
        for (item in items) {
            core.call("media.remove", JSONObject().put("mediaId", item.id))
        }
    }
}
