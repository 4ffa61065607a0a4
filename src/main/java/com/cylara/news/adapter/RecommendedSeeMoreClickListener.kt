/*
 * Expands a recommended item's description one way only: if the label contains the "see more"
 * string, the full text is restored and the label is hidden. Later clicks cannot collapse it
 * again.
 */
package com.cylara.news.adapter

import android.view.View
import com.cylara.news.R

class RecommendedSeeMoreClickListener(private val layoutListener: RecommendedSeeMoreLayoutListener, private val text: String) : View.OnClickListener {

    override fun onClick(v: View) {
        val seeMoreText: String = layoutListener.settings.description.videoDescriptionReadMore.text.toString()
        val readMore: String = layoutListener.settings.description.viewHolder.context.getString(R.string.see_more)
        if (seeMoreText.contains(readMore)) {
            layoutListener.settings.description.videoDescriptionTextView.text = text
            layoutListener.settings.description.videoDescriptionReadMore.visibility = View.GONE
        }
    }
}
