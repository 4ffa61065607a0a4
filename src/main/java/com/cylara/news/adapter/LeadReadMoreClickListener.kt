package com.cylara.news.adapter

import android.view.View
import com.cylara.news.R

class LeadReadMoreClickListener(private val outer: LeadReadMoreLayoutListener, private val text: String) : View.OnClickListener {

    /**
     * Toggles by the label's current text: if it still shows the read-more string the full text is
     * restored, otherwise the description is collapsed again.
     */
    override fun onClick(v: View) {
        val seeMoreText: String = outer.outer.outer.videoDescriptionReadMore.text.toString()
        val readMore: String = outer.outer.outer.outer.context.getString(R.string.read_more)
        if (seeMoreText.contains(readMore)) {
            outer.outer.outer.videoDescriptionTextView.text = text
            // Line breaks follow the expanded line count so the read-less label sits below the
            // full text.
            outer.outer.outer.videoDescriptionReadMore.text = outer.outer.outer.videoDescriptionReadMore.appendLineBreaks(outer.outer.outer.videoDescriptionTextView.lineCount, outer.outer.outer.outer.context.getString(R.string.read_less))
        }
        else {
            // Collapsing re-truncates to maxLines, the same limit used when the listener was first
            // set up.
            outer.outer.outer.videoDescriptionTextView.enableReadMore(outer.outer.outer.outer.getString(R.string.read_more), outer.outer.outer.maxLines)
            outer.outer.outer.videoDescriptionReadMore.text = outer.outer.outer.videoDescriptionReadMore.appendLineBreaks(outer.outer.outer.maxLines, outer.outer.outer.outer.context.getString(R.string.read_more))
        }
    }
}
