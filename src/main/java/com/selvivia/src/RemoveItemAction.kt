/*
 * Requests removal of one media item by its id and returns the core call's result.
 */
package com.selvivia.src

import app.core.CoreClient
import org.json.JSONObject

internal class RemoveItemAction(
    private val item: MainActivity.MediaItem,
) : Function1<CoreClient, Any?> {
    override fun invoke(core: CoreClient): Any {
        return core.call("media.remove", JSONObject().put("mediaId", item.id))
    }
}
