/*
 * Runs once after the recommended description is first laid out. If the trimmed text has more
 * lines than maxLines, it truncates the text, shows a "see more" label above the other views and
 * attaches a RecommendedSeeMoreClickListener that holds the full text. Otherwise the label is
 * hidden.
 */
package com.cylara.news.adapter

import android.view.View
import android.view.ViewTreeObserver
import com.cylara.news.R
import com.cylara.news.extensions.toNonNull

class RecommendedSeeMoreLayoutListener(val settings: RecommendedSeeMoreSettings) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // The listener removes itself first, so later layout passes do not trim and truncate the
        // text again.
        settings.description.videoDescriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        settings.description.videoDescriptionTextView.text = settings.description.videoDescriptionTextView.text.toString().trim().toNonNull()
        if (settings.description.videoDescriptionTextView.lineCount > settings.description.maxLines) {
            // The full text is captured before enableReadMore alters it, so the click listener can
            // later restore the whole description.
            val text: String = settings.description.videoDescriptionTextView.text.toString().trim()
            settings.description.videoDescriptionTextView.enableReadMore(settings.description.viewHolder.getString(R.string.see_more), settings.description.maxLines)
            settings.description.videoDescriptionReadMore.text = settings.description.videoDescriptionReadMore.appendLineBreaks(settings.description.maxLines, settings.description.viewHolder.context.getString(R.string.see_more))
            settings.description.videoDescriptionReadMore.visibility = View.VISIBLE
            settings.description.videoDescriptionReadMore.bringToFront()
            // The click listener is attached only after the label is visible, and only when the
            // text was actually truncated.
            settings.description.videoDescriptionReadMore.setOnClickListener(RecommendedSeeMoreClickListener(this, text))
        }
        else settings.description.videoDescriptionReadMore.visibility = View.GONE
    }
}
