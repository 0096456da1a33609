package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import java.io.IOException

/**
 * Runs on ExoMediaPlayer's executor: decodes an image item, at most 2048 px on its longer side,
 * and shows it on the main thread if the load it was started for (generation) is still current.
 * A failure puts the player in "error" under the same check.
 */
internal class ImageLoadTask(
    private val owner: ExoMediaPlayer,
    private val item: Playable,
    private val generation: Int,
) : Runnable {
    override fun run() {
        try {
            val bitmap = decode(HttpStreamOpener(item, owner), 2048) ?: throw IOException("Missing image")
            owner.mainHandler.post {
                // A result for a released player or an older load is not shown, and its bitmap
                // is recycled.
                if (owner.released || generation != owner.generation) {
                    bitmap.recycle()
                    return@post
                }
                owner.imageView.setImageBitmap(bitmap)
                owner.resumeOnPlay = true
                owner.positionStartTime = SystemClock.elapsedRealtime()
                owner.playbackState = if (owner.playWhenReady) "playing" else "paused"
                owner.playerListener(owner.getPlayback())
            }
        } catch (error: Exception) {
            owner.mainHandler.post {
                if (owner.released || generation != owner.generation) return@post
                owner.playbackState = "error"
                owner.playerListener(owner.getPlayback())
            }
        }
    }

    /**
     * Reads the bounds first, then decodes with the smallest power-of-two sample size that fits
     * maxSize: a 5000×3000 image at 2048 decodes at 1/4, 1250×750. Each pass opens a new stream.
     */
    private fun decode(opener: HttpStreamOpener, maxSize: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        opener.invoke().use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (bounds.outWidth / sample > maxSize || bounds.outHeight / sample > maxSize) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return opener.invoke().use { BitmapFactory.decodeStream(it, null, options) }
    }
}
