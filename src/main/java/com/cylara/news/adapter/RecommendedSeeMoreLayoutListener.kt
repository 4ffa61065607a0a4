package com.cylara.news.adapter

import android.view.View
import android.view.ViewTreeObserver
import com.cylara.news.R
import com.cylara.news.extensions.toNonNull

class RecommendedSeeMoreLayoutListener(val outer: RecommendedSeeMoreSettings) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first so the check runs once per layout; later text changes would otherwise
        // trigger this listener again.
        outer.outer.videoDescriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        outer.outer.videoDescriptionTextView.text = outer.outer.videoDescriptionTextView.text.toString().trim().toNonNull()
        // See-more is shown only when the trimmed text needs more than maxLines lines; otherwise
        // the label is hidden.
        if (outer.outer.videoDescriptionTextView.lineCount > outer.outer.maxLines) {
            // Full text is captured before enableReadMore truncates it, so the click listener can
            // restore it.
            val text: String = outer.outer.videoDescriptionTextView.text.toString().trim()
            outer.outer.videoDescriptionTextView.enableReadMore(outer.outer.outer.getString(R.string.see_more), outer.outer.maxLines)
            outer.outer.videoDescriptionReadMore.text = outer.outer.videoDescriptionReadMore.appendLineBreaks(outer.outer.maxLines, outer.outer.outer.context.getString(R.string.see_more))
            outer.outer.videoDescriptionReadMore.visibility = View.VISIBLE
            outer.outer.videoDescriptionReadMore.bringToFront()
            outer.outer.videoDescriptionReadMore.setOnClickListener(RecommendedSeeMoreClickListener(this, text))
        }
        else outer.outer.videoDescriptionReadMore.visibility = View.GONE
    }
}
