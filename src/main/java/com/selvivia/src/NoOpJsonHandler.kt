/*
 * Accepts a JSONObject and discards it, with no side effects.
 */
package com.selvivia.src

import org.json.JSONObject

internal val NoOpJsonHandler: Function1<JSONObject, Unit> = {}
