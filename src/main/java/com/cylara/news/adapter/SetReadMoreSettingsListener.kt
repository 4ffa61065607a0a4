package com.cylara.news.adapter

import android.view.ViewTreeObserver

/**
 * Waits for the lead video description to be laid out, then adds its read-more label when the text
 * is longer than the collapsed lines.
 */
internal class SetReadMoreSettingsListener(private val holder: ArticleDetailAdapter.LeadContentViewHolder) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed at once, so the setup runs on the first layout pass only.
        holder.videoDescriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val description = LeadReadMoreSettings.Description(holder.videoDescriptionTextView,
                holder.videoDescriptionReadMore, holder.maxLines, holder)
        // Called directly because layout has already happened, so the text's line count is known.
        LeadReadMoreLayoutListener(LeadReadMoreSettings(description)).onGlobalLayout()
    }
}
