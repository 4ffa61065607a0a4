package com.cylara.news.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.IOException

object FileUtils {

    /**
     * Longest side, in pixels, that a thumbnail is decoded to at least.
     */
    private const val THUMBNAIL_SIZE = 256

    /**
     * The file system path behind a picked uri: a file uri, a primary external storage document,
     * a media document or a content uri whose provider reports a data column. Null when the uri
     * has no local file.
     */
    @JvmStatic
    @Suppress("Deprecation")
    fun getPath(context: Context, uri: Uri): String? {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            val documentId = DocumentsContract.getDocumentId(uri)
            // Document ids have the form "type:rest", e.g. "image:42" or "primary:Download/a.jpg".
            val split = documentId.split(":")
            return when (uri.authority) {
                "com.android.externalstorage.documents" ->
                    if ("primary".equals(split[0], true) && split.size > 1) {
                        // Only the primary volume maps to a known directory; any other volume
                        // gives null.
                        Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    } else null
                "com.android.providers.media.documents" -> {
                    val contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> return null
                    }
                    // The media store row is looked up by the id after the colon.
                    if (split.size > 1) getDataColumn(context, contentUri, "_id=?", arrayOf(split[1])) else null
                }
                else -> null
            }
        }
        // Reached only for uris that are not documents; a document uri always returns above.
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> getDataColumn(context, uri, null, null)
            ContentResolver.SCHEME_FILE -> uri.path
            else -> null
        }
    }

    /**
     * A downscaled bitmap of the image behind the uri, at least THUMBNAIL_SIZE on its shorter
     * side where the image is that large; null when it cannot be read.
     */
    @JvmStatic
    fun getBitmapThumbnail(context: Context, uri: Uri): Bitmap? {
        return try {
            // First pass reads only the dimensions, so no pixels are allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // An unopened stream or unreadable image leaves the bounds below 256, so the sample
            // size stays 1.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // Powers of two: e.g. 4000×3000 gives 8 (500×375), both sides still at least 256.
            var sampleSize = 1
            while (bounds.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE &&
                bounds.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // Opened again because the first pass used up the stream; null when the provider gives
            // no stream.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }

    @Suppress("Deprecation")
    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        val column = MediaStore.MediaColumns.DATA
        return try {
            context.contentResolver.query(uri, arrayOf(column), selection, selectionArgs, null)?.use { cursor ->
                val index = cursor.getColumnIndex(column)
                // Null when the provider has no data column or returns no rows.
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }
        } catch (e: IllegalArgumentException) {
            // A provider that rejects the column or selection gives null instead of failing.
            null
        } catch (e: SecurityException) {
            null
        }
    }
}
