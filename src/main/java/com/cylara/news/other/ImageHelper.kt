/*
 * Loads drawable resources into ImageView instances as bitmaps shrunk toward a requested size.
 * Decoding runs in a background task, and results go into a shared in-memory LRU cache keyed by
 * the resource id as a string. On a cache hit, loadBitmap sets the bitmap at once. On a miss, it
 * puts an AsyncDrawable placeholder in the view that weakly points to a new BitmapWorkerTask, so
 * the view records which request it is waiting for. Later calls on the same view read that
 * placeholder to keep or cancel the running task, and a task sets its result only if the view's
 * placeholder still points to it.
 */
package com.cylara.news.other

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.ImageView

import com.cylara.news.utils.BitmapLruCache

import java.lang.ref.WeakReference

object ImageHelper {

    /**
     * Shared by every call: worker tasks write decoded bitmaps here and loadBitmap reads them,
     * both using resId.toString() as the key.
     */
    private val imageCache = BitmapLruCache()

    private fun decodeSampledBitmapFromResource(res: Resources,
                                        resId: Int,
                                        reqWidth: Int,
                                        reqHeight: Int): Bitmap {

        // First decode with inJustDecodeBounds=true to check dimensions
        return BitmapFactory.Options().run {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, and
            // calculateInSampleSize needs those values before the real decode below.
            inJustDecodeBounds = true
            BitmapFactory.decodeResource(res, resId, this)

            // Calculate inSampleSize
            inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

            // Decode bitmap with inSampleSize set
            inJustDecodeBounds = false

            BitmapFactory.decodeResource(res, resId, this)
        }
    }

    /**
     * Doubles the sample size while half of each side, divided by it, is still above the request,
     * so the decoded image stays at least as large as asked. With outHeight 1000, outWidth 2000
     * and a 100 by 100 request, the halves are 500 and 1000. The loop moves through 2 and 4 and
     * stops at 8, because 500/8 is 62, giving a decode of about 125 by 250. An image already
     * within the request gets 1.
     */
    private fun calculateInSampleSize(options : BitmapFactory.Options, reqWidth : Int, reqHeight : Int) : Int
    {
        val (height, width) = options.run {
            outHeight to outWidth
        }
        var inSampleSize = 1

        if(height > reqHeight || width > reqWidth){
            val halfHeight : Int = height / 2
            val halfWidth : Int = width / 2

            while(halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
            {inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * On a cache hit no task starts. On a miss, a new task is attached to the view through the
     * placeholder before it executes, so a later call on the same view can find it and compare
     * resource ids.
     */
    fun loadBitmap(imageView: ImageView, resId: Int, width : Int, height : Int) {
        val imageKey = resId.toString()
        val bitmap = imageCache.getBitmap(imageKey)
        if(bitmap != null){
            imageView.setImageBitmap(bitmap)
        }
        else if(cancelPotentialWork(resId, imageView)){
            val context = imageView.context
            val task = BitmapWorkerTask(imageView)
            val asyncDrawable =
                    AsyncDrawable(context.resources, null, task)
            imageView.setImageDrawable(asyncDrawable)
            // Arguments go in the order resource id, width, height, and doInBackground reads them
            // by those positions.
            task.execute(resId, width, height)
        }
    }

    /**
     * Returns false only when the view's current task is for the same resource id. A task for
     * another id is cancelled, so onPostExecute drops its result.
     */
    private fun cancelPotentialWork(data: Int, imageView: ImageView): Boolean {
        val bitmapWorkerTask = getBitmapWorkerTask(imageView)

        if (bitmapWorkerTask != null) {
            val bitmapData = bitmapWorkerTask.data
            // If bitmapData is not yet set or it differs from the new data
            if (bitmapData != data) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true)
            } else {
                // The same work is already in progress
                return false
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true
    }



    private fun getBitmapWorkerTask(imageView: ImageView?): BitmapWorkerTask? {
        val drawable = imageView?.drawable
        return if (drawable is AsyncDrawable) {
            drawable.getBitmapWorkerTask()
        } else null
    }

    /**
     * Placeholder with no bitmap. The weak reference means the view's drawable does not keep the
     * task alive.
     */
    class AsyncDrawable(
            res: Resources,
            bitmap: Bitmap?,
            bitmapWorkerTask: BitmapWorkerTask
    ) : BitmapDrawable(res, bitmap) {

        private val bitmapWorkerTaskRef: WeakReference<BitmapWorkerTask> =
                WeakReference(bitmapWorkerTask)

        fun getBitmapWorkerTask(): BitmapWorkerTask? {
            return bitmapWorkerTaskRef.get()
        }
    }

    class BitmapWorkerTask(imageView: ImageView) : AsyncTask<Int, Void, Bitmap>() {
        private val imageViewRef = WeakReference(imageView)
        /**
         * Holds the resource id once doInBackground starts. Until then it is 0, which
         * cancelPotentialWork treats as a different request.
         */
        var data = 0


        /**
         * Returns null without decoding when the view has been collected or has no resources. The
         * bitmap is cached under the same key format that loadBitmap looks up.
         */
        override fun doInBackground(vararg params: Int?): Bitmap? {
            val imageView = imageViewRef.get()
            imageView?.let {
                val resources = it.resources
                resources?.let { res ->
                    data = params[0]!!
                    val reqWidth = params[1]!!
                    val reqHeight = params[2]!!
                    val bitmap = decodeSampledBitmapFromResource(res, data, reqWidth, reqHeight)
                    imageCache.putBitmap(data.toString(), bitmap)
                    return bitmap
                }
            }
            return null
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            var lBitmap = bitmap
            if(isCancelled){
                lBitmap = null
            }

            lBitmap?.let {
                val imageView = imageViewRef.get()
                // The identity check keeps a view that was given a newer request from showing this
                // older result.
                if (imageView != null && getBitmapWorkerTask(imageView) === this) {
                    imageView.setImageBitmap(it)
                }
            }

        }

    }

}
