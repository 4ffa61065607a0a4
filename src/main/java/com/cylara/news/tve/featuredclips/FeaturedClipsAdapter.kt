/*
 * Turns the first module of a featured clips response into list rows. In full mode every row is a
 * clip; in preview mode the list is a title row, at most four clips and a view-all row. The
 * fragment hands data over through setFeaturedClips, which refreshes the whole list. Row count,
 * row type and the article index for each clip row are all worked out from the show-all flag and
 * the article count.
 */
package com.cylara.news.tve.featuredclips

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.R
import com.cylara.news.databinding.FeaturedClipsItemBinding
import com.cylara.news.model.ItemModule

class FeaturedClipsAdapter(private val showAllFeatureClips: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TITLE = 100
        private const val VIEW_FEATURED_CLIP = 101
        private const val VIEW_VIEW_ALL = 102
    }

    private var itemModule: ItemModule? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TITLE -> {
                FeaturedClipsTitleViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.featured_clips_title_item, parent, false)
                )
            }
            VIEW_VIEW_ALL -> {
                FeaturedClipsViewAllViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.featured_clips_view_all_item, parent, false)
                )
            }
            else -> {
                val binding =
                    DataBindingUtil.inflate<FeaturedClipsItemBinding>(
                        LayoutInflater.from(
                            parent.context
                        ), R.layout.featured_clips_item, parent, false
                    )
                FeaturedClipsItemViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Title and view-all rows carry no data, so only clip rows are bound; itemModule is
        // non-null here because rows exist only once it is set.
        if (getItemViewType(position) == VIEW_FEATURED_CLIP) {
            // The title row occupies position 0 when only a preview is shown
            val relatedContentArticlePosition = if (showAllFeatureClips) position else position - 1
            (holder as FeaturedClipsItemViewHolder).bind(itemModule!!, itemModule!!.getArticle(relatedContentArticlePosition))
        }
    }

    fun setFeaturedClips(itemModule: ItemModule) {
        this.itemModule = itemModule
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        // With no module or no articles the list is empty, even in preview mode. Example, preview
        // with 7 articles: min(4, 7) = 4 clips plus 2 = 6 rows, with the title at 0, clips at 1 to
        // 4 reading articles 0 to 3, and view-all at 5; with 2 articles it is 4 rows.
        var itemCount = itemModule?.allArticles?.size ?: 0
        if (itemCount == 0) return 0
        if (!showAllFeatureClips) {
            itemCount = Math.min(4, itemCount)
            itemCount += 2
        }
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        return if (showAllFeatureClips) {
            VIEW_FEATURED_CLIP
        } else if (position == 0) {
            VIEW_TITLE
        } else if (position == itemCount - 1) {
            VIEW_VIEW_ALL
        } else {
            VIEW_FEATURED_CLIP
        }
    }
}
