package com.cylara.news.adapter

import android.view.View
import com.cylara.news.R

class RecommendedSeeMoreClickListener(private val outer: RecommendedSeeMoreLayoutListener, private val text: String) : View.OnClickListener {

    /**
     * One-way expansion: after the full text is shown the label is hidden, so there is no
     * collapse.
     */
    override fun onClick(v: View) {
        val seeMoreText: String = outer.outer.outer.videoDescriptionReadMore.text.toString()
        val readMore: String = outer.outer.outer.outer.context.getString(R.string.see_more)
        if (seeMoreText.contains(readMore)) {
            outer.outer.outer.videoDescriptionTextView.text = text
            outer.outer.outer.videoDescriptionReadMore.visibility = View.GONE
        }
    }
}
