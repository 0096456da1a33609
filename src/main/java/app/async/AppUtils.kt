package app.async

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.util.Size
import app.callbacks.ExchangeFile
import app.pairing.FileSaver
import java.io.DataInputStream
import java.io.DataOutputStream

// Helpers of the worker tasks: thumbnails, importing shared URIs, and the strings and session
// header of the cast socket.
object AppUtils {
    // Thumbnails are decoded for tiles of about 128 dp, so 256 px on each side is enough.
    const val THUMBNAIL_SIZE = 256

    // Upper bound of a string on the cast socket (an SDP offer or answer is a few KB).
    const val MAX_STRING_BYTES = 1048576

    // Loads a small thumbnail of an image or a video. Throws OperationCanceledException once the
    // signal is cancelled; returns null when nothing could be decoded.
    @JvmStatic
    fun loadThumbnail(context: Context, uri: Uri, mime: String, signal: CancellationSignal?): Bitmap? {
        val resolver = context.contentResolver
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The provider makes thumbnails of images and videos alike.
            return resolver.loadThumbnail(uri, Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), signal)
        }
        signal?.throwIfCanceled()
        if (mime.startsWith("video/")) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, uri)
                val frame = retriever.getFrameAtTime() ?: return null
                // Scaled to fit THUMBNAIL_SIZE on its longer side, keeping the aspect ratio.
                val scale = THUMBNAIL_SIZE.toFloat() / maxOf(frame.width, frame.height)
                if (scale >= 1f) return frame
                val scaled = Bitmap.createScaledBitmap(frame, maxOf(1, (frame.width * scale).toInt()), maxOf(1, (frame.height * scale).toInt()), true)
                if (scaled !== frame) frame.recycle()
                return scaled
            } finally {
                retriever.release()
            }
        }
        // Images: the bounds are read first, then the image is decoded at the largest power-of-two
        // reduction that still covers THUMBNAIL_SIZE on both sides.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds); true } ?: return null
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= THUMBNAIL_SIZE && bounds.outHeight / (sample * 2) >= THUMBNAIL_SIZE) sample *= 2
        signal?.throwIfCanceled()
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    // Turns shared URIs into pending outgoing ExchangeFiles, the same way as the file exchange
    // screen's import (TaskRunnable case 9): name and size from the provider, the name made safe
    // by FileSaver, the URI string as the client uri. mimeType (the share intent's type) is used
    // when the provider reports no type and it names one concrete type.
    @JvmStatic
    fun importUris(context: Context, uris: List<Uri>, mimeType: String?): List<ExchangeFile> {
        val resolver = context.contentResolver
        return uris.map { uri ->
            // Size stays -1 when the provider returns no row or a null size. The name falls back
            // to the last path segment, then to an empty string.
            var size = -1L
            var displayName = uri.lastPathSegment ?: ""
            resolver.query(uri, arrayOf("_display_name", "_size"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    displayName = cursor.getString(0) ?: displayName
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
            val mime = resolver.getType(uri)
                ?: mimeType?.takeUnless { it.contains('*') }
                ?: "application/octet-stream"
            // Mask 225: random id, state "pending", not a text entry.
            ExchangeFile(null, uri.toString(), FileSaver.sanitizeFileName(displayName), mime, size, null, false, 225)
        }
    }

    // The receiving device starts the cast socket with its session id, the stream id of the
    // offer and the mode ("webrtc" or "media"); any mismatch ends the cast.
    @JvmStatic
    fun readSessionHeader(input: DataInputStream, sessionId: String, streamId: String, webrtc: Boolean) {
        val peerSession = readString(input)
        require(peerSession == sessionId) { "Session id mismatch" }
        val peerStream = readString(input)
        require(peerStream == streamId) { "Stream id mismatch" }
        val mode = readString(input)
        require(mode == (if (webrtc) "webrtc" else "media")) { "Mode mismatch: $mode" }
    }

    // A big-endian int byte count, then the UTF-8 bytes.
    @JvmStatic
    fun writeString(output: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // Checked before anything is written, so a rejected string leaves nothing on the stream.
        require(bytes.size <= MAX_STRING_BYTES)
        output.writeInt(bytes.size)
        output.write(bytes)
        output.flush()
    }

    @JvmStatic
    fun readString(input: DataInputStream): String {
        // The four length bytes are consumed even when the length is then rejected.
        val length = input.readInt()
        require(length in 0..MAX_STRING_BYTES)
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }
}
