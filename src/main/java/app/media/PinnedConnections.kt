/*
 * Opens HTTPS media connections to an IP-literal host whose leaf certificate must match the item's
 * SHA-256 fingerprint. open first checks the URL and the fingerprint format, then builds a
 * separate TLS context with a single pinning trust manager, sets the hostname verifier, timeouts
 * and an optional Range header, and reads the response code before returning, so a failed
 * handshake or a bad status throws here and never hands back a live connection.
 */
package app.media

import android.net.Uri
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

object PinnedConnections {
    fun open(item: Playable, start: Long = 0L, end: Long = -1L): HttpsURLConnection {
        val host = item.host
        val url = item.url
        validateUrl(url, host)
        // Exactly 64 lowercase hex characters make 32 bytes, the length of a SHA-256 digest, and
        // uppercase input fails the check.
        require(item.fingerprint.matches(Regex("[0-9a-f]{64}")))
        // Trusts only a server certificate whose SHA-256 digest equals the item's fingerprint
        val trustManager = object : X509TrustManager {
            override fun checkServerTrusted(chain: Array<out X509Certificate>, auth: String) {
                // Only the first, leaf certificate is hashed; the rest of the chain is not
                // examined.
                val fingerprint = MessageDigest.getInstance("SHA-256")
                    .digest((chain.firstOrNull()?.encoded ?: throw CertificateException("Missing certificate")))
                // Each pair of hex characters becomes one byte, so "ff" gives 255, stored as -1.
                val expected = item.fingerprint.windowed(2, 2).map { it.toInt(16).toByte() }.toByteArray()
                if (!MessageDigest.isEqual(fingerprint, expected)) throw CertificateException("Peer certificate changed")
            }

            override fun checkClientTrusted(chain: Array<out X509Certificate>, auth: String) {
                throw CertificateException()
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val context = SSLContext.getInstance("TLSv1.2")
        context.init(null, arrayOf(trustManager), null)
        return (URL(url).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = context.socketFactory
            hostnameVerifier = PlayableHostnameVerifier(item)
            instanceFollowRedirects = false
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept-Encoding", "identity")
            // When end > 0 it counts bytes rather than marking an end position: start 100 and end
            // 50 give "bytes=100-149", while start 100 and end -1 give "bytes=100-", an open-ended
            // range.
            if (start > 0L || end > 0L) setRequestProperty("Range", "bytes=$start-${if (end > 0L) start + end - 1L else ""}")
            try {
                val code = responseCode
                // With no range requested, 200 or 206 is accepted; when start > 0 only 206 passes,
                // because a full 200 body would begin at the wrong offset. A redirect is not
                // followed, so its 3xx status also throws.
                if (code !in intArrayOf(200, 206) || start > 0L && code != 206) throw IOException("Media HTTP $code")
            } catch (error: Exception) {
                disconnect()
                throw error
            }
        }
    }

    // Accepts only https URLs under /media/ whose host is an IP literal resolving to the expected host
    @JvmStatic
    fun validateUrl(url: String, host: String) {
        val parsed = Uri.parse(url)
        // Uri keeps the brackets around an IPv6 host, so they are trimmed before the character
        // checks.
        val urlHost = parsed.host.orEmpty().trim('[', ']')
        require(parsed.scheme == "https" && parsed.userInfo == null && parsed.fragment == null)
        // Only hex digits, colons, dots and percent signs are allowed, which rules out DNS names,
        // so getByName below only parses literals.
        require(urlHost.matches(Regex("[0-9a-fA-F:.%]+")) && host.matches(Regex("[0-9a-fA-F:.%]+")))
        require(urlHost.contains(':') || urlHost.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")))
        // Parsed addresses are compared rather than strings, so "::1" and "0:0:0:0:0:0:0:1" count
        // as the same host.
        require(InetAddress.getByName(urlHost) == InetAddress.getByName(host))
        require(parsed.path.orEmpty().startsWith("/media/"))
    }
}
