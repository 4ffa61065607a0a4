package com.cylara.news.adapter

/**
 * Runs once the photo caption has been laid out with its new text: remembers its height and
 * places it open or slid down out of view, as the user left it.
 */
internal class CaptionRunnable(private val holder: ArticleDetailAdapter.LeadImageViewHolder) : Runnable {

    override fun run() {
        // Measured only after layout. A closed caption sits its own height lower, e.g. 120 px tall
        // gives translationY 120.
        holder.captionViewHeight = holder.photoCaptionView.height
        holder.photoCaptionView.translationY =
                if (holder.isPhotoCaptionViewOpened) 0f else holder.captionViewHeight.toFloat()
    }
}
