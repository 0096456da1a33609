/*
 * Reports the media cast service's running value on every invocation.
 */
package com.selvivia.src

class SessionStateGetter(private val service: MediaCastService) : () -> Any? {
    override fun invoke(): Any? = service.running
}
