/*
 * Sends media.remove for a raw mediaId string and returns the core call's result.
 */
package com.selvivia.src

import app.core.CoreClient
import org.json.JSONObject

internal class RemoveMediaAction(
    private val mediaId: String,
) : Function1<CoreClient, Any?> {
    override fun invoke(core: CoreClient): Any {
        return core.call("media.remove", JSONObject().put("mediaId", mediaId))
    }
}
