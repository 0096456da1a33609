/*
 * Returns the media cast service's current running value each time it is invoked.
 */
package com.selvivia.src

class ConnectionStateGetter(private val service: MediaCastService) : () -> Any? {
    override fun invoke(): Any? = service.running
}
