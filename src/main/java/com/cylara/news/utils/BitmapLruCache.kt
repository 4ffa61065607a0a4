package com.cylara.news.utils

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Memory cache of decoded bitmaps, sized to an eighth of the VM's maximum memory and measured in
 * kilobytes.
 */
class BitmapLruCache : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {

    /**
     * Kilobytes, to match the cache's maximum; e.g. a 400×400 ARGB_8888 bitmap counts as 625.
     */
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024

    fun getBitmap(key: String): Bitmap? = get(key)

    fun putBitmap(key: String, bitmap: Bitmap) {
        put(key, bitmap)
    }
}
