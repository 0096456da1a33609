/*
 * Shared two-int callback that ignores both arguments and does nothing.
 */
package com.selvivia.src

object NoOpIntCallback : (Int, Int) -> Unit {

    override fun invoke(p1: Int, p2: Int) { }
}
