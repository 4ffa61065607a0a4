package com.cylara.news.adapter

import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.ReadMoreTextView

/**
 * The lead video description of an article, for its read-more handling (LeadReadMoreLayoutListener
 * and LeadReadMoreClickListener).
 */
class LeadReadMoreSettings(val description: Description) {

    /**
     * A collapsible video description: the text, the read-more label over it, the number of lines
     * shown collapsed, and the row that holds them (for strings and context).
     */
    class Description(
        val videoDescriptionTextView: ReadMoreTextView,
        val videoDescriptionReadMore: ReadMoreTextView,
        val maxLines: Int,
        val viewHolder: NbcRecyclerView.ViewHolder
    )
}
