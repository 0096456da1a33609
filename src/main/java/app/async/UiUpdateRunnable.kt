package app.async

import android.app.Activity
import android.graphics.Bitmap
import android.os.CancellationSignal
import android.widget.ImageView
import com.selvivia.src.AlbumPickerActivity

// Hands a thumbnail loaded by TaskRunnable2 back on the UI thread. kind 3: album picker tile
// (item is an AlbumPickerActivity.Entry, extra its CancellationSignal); kind 5: a media row of
// MainActivity (item is a MainActivity.MediaItem, extra the row's ImageView).
class UiUpdateRunnable(
    val activity: Activity,
    val item: Any?,
    val bitmap: Bitmap?,
    val extra: Any?,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            3 -> {
                val picker = activity as AlbumPickerActivity
                val entry = item as AlbumPickerActivity.Entry
                val signal = extra as CancellationSignal
                // The pending entry is dropped in every case, also for a cancelled load, so it no
                // longer counts against the two concurrent loads and the uri can be asked again.
                picker.loadingTasks.remove(entry.uri)
                if (picker.destroyed) return
                // A cancelled load says nothing about the uri, so it is neither cached nor marked
                // failed.
                if (!signal.isCanceled) {
                    if (bitmap != null) picker.thumbnailCache.put(entry.uri, bitmap)
                    else picker.failedThumbnails.add(entry.uri)
                }
                // The next run starts the loads of tiles still waiting for a free slot.
                picker.scheduleThumbnailUpdate()
            }
            5 -> {
                val image = extra as ImageView
                // A failed load leaves the row without a thumbnail.
                if (bitmap != null && !activity.isDestroyed && !activity.isFinishing) image.setImageBitmap(bitmap)
            }
        }
    }
}
