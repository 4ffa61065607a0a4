/*
 * Toggles the lead description between its full text and a version cut to maxLines. The current
 * state is read from the label's text instead of a flag: if the label contains the "read more"
 * string, the click expands the text and the label switches to "read less"; otherwise the click
 * truncates the text again and the label switches back to "read more". The full text is captured
 * by LeadReadMoreLayoutListener before the first truncation.
 */
package com.cylara.news.adapter

import android.view.View
import com.cylara.news.R

class LeadReadMoreClickListener(private val layoutListener: LeadReadMoreLayoutListener, private val text: String) : View.OnClickListener {

    override fun onClick(v: View) {
        val seeMoreText: String = layoutListener.settings.description.videoDescriptionReadMore.text.toString()
        val readMore: String = layoutListener.settings.description.viewHolder.context.getString(R.string.read_more)
        if (seeMoreText.contains(readMore)) {
            // This restores the untruncated text that was captured when the listener was created.
            layoutListener.settings.description.videoDescriptionTextView.text = text
            // The label gets the description's current line count along with the "read less"
            // string.
            layoutListener.settings.description.videoDescriptionReadMore.text = layoutListener.settings.description.videoDescriptionReadMore.appendLineBreaks(layoutListener.settings.description.videoDescriptionTextView.lineCount, layoutListener.settings.description.viewHolder.context.getString(R.string.read_less))
        }
        else {
            // Collapsing reuses the same enableReadMore call and maxLines as the first layout
            // pass, so the collapsed view matches the one first shown.
            layoutListener.settings.description.videoDescriptionTextView.enableReadMore(layoutListener.settings.description.viewHolder.getString(R.string.read_more), layoutListener.settings.description.maxLines)
            layoutListener.settings.description.videoDescriptionReadMore.text = layoutListener.settings.description.videoDescriptionReadMore.appendLineBreaks(layoutListener.settings.description.maxLines, layoutListener.settings.description.viewHolder.context.getString(R.string.read_more))
        }
    }
}
