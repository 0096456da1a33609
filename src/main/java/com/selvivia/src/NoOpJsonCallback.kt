/*
 * A JSONObject callback that ignores its argument and does nothing.
 */
package com.selvivia.src

import org.json.JSONObject

internal val NoOpJsonCallback: Function1<JSONObject, Unit> = {}
