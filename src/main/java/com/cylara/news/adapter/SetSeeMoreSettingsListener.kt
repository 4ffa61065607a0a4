package com.cylara.news.adapter

import android.view.ViewTreeObserver

/**
 * Waits for the carousel video's description to be laid out, then adds its see-more label when
 * the text is longer than the collapsed lines.
 */
internal class SetSeeMoreSettingsListener(private val holder: ArticleDetailAdapter.RecommendedVideosViewHolder) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed at once, so the setup runs on the first layout pass only.
        holder.videoDescriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val description = LeadReadMoreSettings.Description(holder.videoDescriptionTextView,
                holder.videoDescriptionReadMore, holder.maxLines, holder)
        // Called directly because layout has already happened, so the text's line count is known.
        RecommendedSeeMoreLayoutListener(RecommendedSeeMoreSettings(description)).onGlobalLayout()
    }
}
