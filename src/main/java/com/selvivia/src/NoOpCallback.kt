/*
 * A shared no-argument callback that does nothing, for callers requiring one.
 */
package com.selvivia.src

internal val NoOpCallback: () -> Unit = {}
