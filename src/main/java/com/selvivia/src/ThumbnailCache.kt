package com.selvivia.src

import android.graphics.Bitmap
import android.util.LruCache

class ThumbnailCache : LruCache<String, Bitmap>(
    // 12 MB budget, measured in bitmap bytes
    12 * 1024 * 1024
) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
}
