/*
 * Builds the search results list: one row per result, an optional trailing row that loads more
 * results, and a single placeholder row when there are no results. setNewData replaces the list
 * and showMoreResults appends a page, and both clear the loading flag that the more row sets when
 * tapped. setShowMoreButtonIsVisible then adds or removes the trailing row. getItemViewType and
 * getItemCount work out the rows from the list size and displayShowMoreButton, so each change to
 * either must be paired with the matching notify call. Taps on rows and on the more button go out
 * through SearchResultClickListener.
 */
package com.cylara.news.adapter

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cylara.news.R
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.search.SearchResult
import com.cylara.news.other.CenteredImageSpan
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.analytics.AnalyticsManager

import org.apache.commons.lang3.StringEscapeUtils

class SearchResultsAdapter : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    /**
     * Holds only non-null results. Positions 0 until size map straight onto rows, and the more row
     * sits at index size.
     */
    private val searchResults = mutableListOf<SearchResult>()
    /**
     * Whether getItemCount counts the trailing more row. It has no effect while the list is empty,
     * because then only the placeholder is shown.
     */
    private var displayShowMoreButton = false
    /**
     * Set when the more button is tapped and cleared by either data setter. It decides whether the
     * more row shows its spinner or its button when bound.
     */
    private var loadingMore = false
    /**
     * Stays false until a data setter first runs, so the placeholder is blank before any search
     * and shows the no results text after one.
     */
    private var searchPerformed = false
    private var clickListener: SearchResultClickListener? = null

    val currentResultSize: Int
        get() = searchResults.size

    fun setResultClickListener(listener: SearchResultClickListener?) {
        clickListener = listener
    }

    /**
     * Null entries are dropped before storing, so a list of only nulls leaves the adapter empty
     * and the placeholder row appears.
     */
    fun setNewData(articles: List<SearchResult?>) {
        loadingMore = false
        searchPerformed = true
        searchResults.clear()
        searchResults.addAll(articles.filterNotNull())
        notifyDataSetChanged()
    }

    /**
     * Appends after the current last result and reports only the inserted range. With 10 results
     * and 5 new ones, rows 10 through 14 are inserted, which pushes a visible more row from index
     * 10 to 15.
     */
    fun showMoreResults(results: List<SearchResult?>) {
        loadingMore = false
        searchPerformed = true
        val positionStart = searchResults.size
        results.filterNotNull().let {
            searchResults.addAll(it)
            notifyItemRangeInserted(positionStart, it.size)
        }

    }

    /**
     * The more row position is read from the current list size, so call this after the data
     * setters. Turning the row on notifies an insert, turning it off a removal, and an unchanged
     * state a change so the row rebinds with the current loadingMore.
     */
    fun setShowMoreButtonIsVisible(isVisible: Boolean) {
        val insertPosition = searchResults.size
        when {
            displayShowMoreButton && !isVisible -> notifyItemRemoved(insertPosition)
            !displayShowMoreButton && isVisible -> notifyItemInserted(insertPosition)
            else -> notifyItemChanged(insertPosition)
        }
        displayShowMoreButton = isVisible
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        // layout is inflated here and view holder object is instantiated
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ARTICLE_VIEW_TYPE -> SearchResultsViewHolder(inflater.inflate(R.layout.search_result_item, parent, false))
            SHOW_MORE_VIEW_TYPE -> SearchResultsMoreViewHolder(inflater.inflate(R.layout.search_result_more_item, parent, false))
            else -> SearchNoResultsViewHolder(inflater.inflate(R.layout.search_no_results, parent, false))
        }
    }

    /**
     * Dispatches on the holder class rather than viewType. Any holder that is neither a result nor
     * a more holder is cast to the placeholder type.
     */
    override fun onBindHolder(holder: NbcRecyclerView.ViewHolder, position: Int) {
        if (holder is SearchResultsViewHolder) {
            handleSearchResultView(holder, position)
        } else if (holder is SearchResultsMoreViewHolder) {
            handleShowMoreView(holder)
        } else {
            handleNoResultsView(holder as SearchNoResultsViewHolder)
        }
    }

    /**
     * On phones the media label is drawn inline before the title. On tablets the separate
     * mediaIndicator view is shown for media and hidden otherwise. A new builder is made on each
     * bind, so a recycled row does not keep an old prefix.
     */
    private fun handleSearchResultView(holder: SearchResultsViewHolder, position: Int) {
        val article = searchResults[position]

        val spannableString = SpannableStringBuilder()
        if (ArticleUtils.isTypeMedia(article.type)) {

            if (DeviceInfo.isDeviceAPhone(context)) {
                prependMediaIndicator(spannableString, article.type)
            } else {
                setMediaIndicatorVisibility(holder.mediaIndicator, VISIBLE, article.type)
            }

        } else {
            if(DeviceInfo.isDeviceATablet(context)){
                setMediaIndicatorVisibility(holder.mediaIndicator, GONE, article.type)
            }
        }

        // The title is appended after any media prefix. Java-style escape sequences in it are
        // turned back into characters first.
        spannableString.append(StringEscapeUtils.unescapeJava(article.title.toNonNull()))
        holder.titleText.text = spannableString

        // On-air promo items prefer headlineTag over sectionName and show the label even if both
        // are empty. Other items show it only when sectionName is non-empty.
        when {
            article.isOnAirPromoContent -> {
                holder.sectionNameText.visibility = VISIBLE
                holder.sectionNameText.text = if (!article.headlineTag.isNullOrEmpty()) {
                    article.headlineTag
                } else {
                    article.sectionName
                }
            }
            !article.sectionName.isNullOrEmpty() -> {
                holder.sectionNameText.visibility = VISIBLE
                holder.sectionNameText.text = article.sectionName
            }
            else -> holder.sectionNameText.visibility = GONE
        }

        if (!article.updatedMessage.isNullOrEmpty()) {
            holder.timeText.visibility = VISIBLE
            holder.timeText.text = article.updatedMessage
        } else {
            holder.timeText.visibility = GONE
        }

        val isLastListItem = position < searchResults.size
        holder.searchSeparator.visibility = if (isLastListItem) VISIBLE else GONE

        // The listener is read at tap time, so a listener set after binding still gets the tap.
        // Only the article id is passed on.
        holder.itemView.setOnClickListener {
            clickListener?.onArticleClicked(article.id)
        }
    }

    /**
     * Sets the icon and label together. Galleries get the photos icon and text, and every other
     * type gets the play icon and video text. A null view is skipped.
     */
    private fun setMediaIndicatorVisibility(mediaIndicator: TextView?, visibility: Int, type: Int) {
        mediaIndicator?.run {
            if (type == ArticleUtils.TYPE_GALLERY) {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_photos_icon, 0, 0, 0)
                setText(R.string.photos_text)
            } else {
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.black_play_icon, 0, 0, 0)
                setText(R.string.video_text)
            }
            this.visibility = visibility
        }
    }

    /**
     * Appends, in order, an icon, a space, the bold 10dp label, two spaces, a separator icon and
     * two spaces. The caller then appends the title. Each image span covers a single space, so its
     * drawable is drawn in place of that character.
     */
    private fun prependMediaIndicator(spannableString: SpannableStringBuilder, type: Int) {
        val imageSpan = SpannableString(" ")
        if (type == ArticleUtils.TYPE_GALLERY) {
            imageSpan.setSpan(
                CenteredImageSpan(context, R.drawable.black_photos_icon), 0,
                imageSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            imageSpan.setSpan(
                CenteredImageSpan(context, R.drawable.black_play_icon), 0,
                imageSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        spannableString.append(imageSpan).append(" ")

        val text = if (type == ArticleUtils.TYPE_GALLERY) {
            context.getString(R.string.photos_text)
        } else {
            context.getString(R.string.video_text)
        }

        val boldSpan = SpannableString(text)
        boldSpan.setSpan(StyleSpan(Typeface.BOLD), 0, boldSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        boldSpan.setSpan(AbsoluteSizeSpan(10, true), 0, boldSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.append(boldSpan).append("  ")

        val separatorImageSpan = SpannableString(" ")
        separatorImageSpan.setSpan(
            CenteredImageSpan(context, R.drawable.separator_icon), 0,
            separatorImageSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.append(separatorImageSpan).append("  ")
    }

    /**
     * The spinner and the button are never both visible. A rebind after a data setter clears
     * loadingMore brings the button back.
     */
    private fun handleShowMoreView(holder: SearchResultsMoreViewHolder) {
        holder.progressSpinner.visibility = if (loadingMore) VISIBLE else GONE
        holder.moreButton.visibility = if (loadingMore) GONE else VISIBLE
    }

    /**
     * The text is cleared explicitly so that a recycled placeholder stays blank until a search has
     * been performed.
     */
    private fun handleNoResultsView(holder: SearchNoResultsViewHolder) {
        if (searchPerformed) {
            holder.noResultsView.setText(R.string.search_no_results)
        } else {
            holder.noResultsView.text = ""
        }
    }

    /**
     * An empty list maps every position to the placeholder. Otherwise positions below the size are
     * results, and the position equal to the size is the more row.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            searchResults.size == 0 -> NO_RESULTS_VIEW
            position < searchResults.size -> ARTICLE_VIEW_TYPE
            else -> SHOW_MORE_VIEW_TYPE
        }
    }

    /**
     * An empty list gives one placeholder row whatever displayShowMoreButton is. Otherwise 20
     * results give 20 rows, or 21 with the more row.
     */
    override fun getItemCount(): Int {
        return if (searchResults.size != 0) {
            if (displayShowMoreButton) {
                searchResults.size + 1
            } else {
                searchResults.size
            }
        } else {
            1
        }
    }

    private inner class SearchNoResultsViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {
        internal var noResultsView: TextView = itemView.findViewById(R.id.search_no_results)

        override fun updateContent(position: Int) {
            // Nothing to do for no results view.
        }
    }

    internal inner class SearchResultsMoreViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {
         internal var moreButton: Button = itemView.findViewById(R.id.search_more)
         internal var progressSpinner: ProgressBar = itemView.findViewById(R.id.search_more_spinner)

        init {
            progressSpinner.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(itemView.context, R.color.navy_blue),
                PorterDuff.Mode.SRC_IN
            )

            // Switches to the spinner at once instead of waiting for a rebind. It also sets
            // loadingMore so that any rebind keeps the spinner until new data arrives.
            moreButton.setOnClickListener {
                loadingMore = true
                progressSpinner.visibility = VISIBLE
                moreButton.visibility = GONE
                clickListener?.onShowMoreClicked()
                // Number of pages of ten results loaded so far
                val searchPage = if ((searchResults.size % 10) > 0) ((searchResults.size / 10) + 1) else (searchResults.size / 10)
                // Pages are rounded up from the current list size: 25 results give page 3, and 20
                // give page 2.
                AnalyticsManager.instance.trackAction(
                    String.format("see more results: [page %s]", searchPage),
                    "internal search"
                )
            }
        }

        override fun updateContent(position: Int) {
            // Nothing to do, there is no content.
        }
    }

    private inner class SearchResultsViewHolder(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {
        internal var sectionNameText: TextView = itemView.findViewById(R.id.search_section_name)
        internal var timeText: TextView = itemView.findViewById(R.id.search_update_time)
        internal var titleText: TextView = itemView.findViewById(R.id.search_title)
        internal var mediaIndicator: TextView = itemView.findViewById(R.id.media_indicator)
        internal var searchSeparator: View = itemView.findViewById(R.id.seach_separator)

        override fun updateContent(position: Int) {
            // Nothing to do here.
        }
    }

    /**
     * These values only need to differ from one another. onCreateHolder treats any value other
     * than the article and more types as the placeholder.
     */
    companion object {

        private const val NO_RESULTS_VIEW = 2
        private const val ARTICLE_VIEW_TYPE = 0
        private const val SHOW_MORE_VIEW_TYPE = 1
    }

    interface SearchResultClickListener {
        fun onArticleClicked(articleId: Long)
        fun onShowMoreClicked()
    }
}
