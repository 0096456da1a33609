/*
 * Opens the byte stream for a Playable by trying each source in turn: its remoteFile if one is
 * set, a certificate-pinned HTTPS connection for non-external https URLs, a plain
 * HttpURLConnection for external media, and otherwise the content resolver.
 */
package app.media

import android.net.Uri
import kotlin.jvm.internal.Lambda
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class HttpStreamOpener(val item: Playable, val context: AppHost) : Lambda<Any>(0), () -> Any {
    override fun invoke(): InputStream = when {
        item.remoteFile != null -> item.remoteFile!!.openStream(0L)
        // A non-external URL that is not https skips this branch and the plain HTTP branch, and is
        // opened through the content resolver.
        !item.externalMedia && item.url.startsWith("https://") -> PinnedConnections.open(item).let { HttpsInputStream(it, it.openBody()) }
        item.externalMedia -> (URL(item.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
        }.let { HttpInputStream(it, it.openBody()) }
        else -> context.appContext.contentResolver.openInputStream(Uri.parse(item.url))!!
    }
}

/** The connection's body; a connection whose request fails is disconnected before the error goes on. */
internal fun HttpURLConnection.openBody(): InputStream = try { inputStream } catch (e: Exception) { disconnect(); throw e }
