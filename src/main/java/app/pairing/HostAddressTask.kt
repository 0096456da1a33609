/*
 * When kind is nonzero, closes and clears the owner's core session; otherwise gathers the device's
 * usable LAN addresses and posts them as one newline-separated label through owner.postIfAlive.
 * Addresses come first from Wi-Fi and Ethernet networks known to ConnectivityManager and, only if
 * that gives none, from site-local IPv4 addresses of up, non-loopback interfaces.
 */
package app.pairing

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.locale.Ipv4FirstComparator
import java.net.Inet4Address
import java.net.NetworkInterface

internal class HostAddressTask(
    private val owner: HostFragment,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind != 0) {
            owner.coreSession?.close()
            owner.coreSession = null
            return
        }
        // Any exception in the lookup yields an empty list, which sends control to the interface
        // fallback below.
        val addresses = runCatching {
            val manager = owner.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.allNetworks
                .flatMap { network ->
                    val capabilities = manager.getNetworkCapabilities(network)
                    // Null capabilities compare unequal to true, so such a network, like a
                    // cellular-only one, adds no addresses.
                    if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                        capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true
                    ) {
                        manager.getLinkProperties(network)?.linkAddresses.orEmpty().map { it.address }
                    } else {
                        emptyList()
                    }
                }
                .filterNot { it.isLoopbackAddress || it.isLinkLocalAddress || it.isAnyLocalAddress }
        }.getOrDefault(emptyList())
            .ifEmpty {
                // Fall back to site-local IPv4 addresses of all active interfaces.
                runCatching {
                    NetworkInterface.getNetworkInterfaces()
                        .toList()
                        .filter { networkInterface ->
                            networkInterface.isUp && !networkInterface.isLoopback
                        }
                        .flatMap { networkInterface -> networkInterface.inetAddresses.toList() }
                        .filterIsInstance<Inet4Address>()
                        .filter { address -> address.isSiteLocalAddress }
                }.getOrDefault(emptyList())
            }
        // Duplicates are removed after formatting, so an address seen on two networks appears
        // once; an empty list posts an empty string.
        owner.postIfAlive(
            LocalIpLabelUpdater(
                owner,
                addresses
                    .sortedWith(Ipv4FirstComparator<Any>())
                    .mapNotNull { address -> address.hostAddress }
                    .distinct()
                    .joinToString(separator = "\n"),
            ),
        )
    }
}
