/*
 * Shows one clip through data binding and opens it on tap. The adapter calls bind with the article
 * and its module. A tap records an analytics action, then starts VideoDetailActivity with the
 * article and an ad site section id derived from the module.
 */
package com.cylara.news.tve.featuredclips

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.cylara.news.activity.VideoDetailActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.databinding.FeaturedClipsItemBinding
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.utils.AdUtils

class FeaturedClipsItemViewHolder(val binding: FeaturedClipsItemBinding) : RecyclerView.ViewHolder(
    binding.root
), View.OnClickListener {
    var article: Article? = null
    var itemModule: ItemModule? = null

    init {
        binding.root.setOnClickListener(this)
    }

    fun bind(itemModule: ItemModule, article: Article?) {
        this.itemModule = itemModule
        this.article = article
        binding.article = article

    }

    override fun onClick(v: View) {
        AnalyticsManager.getInstance().trackAction("on demand: clip tap", "app tv everywhere")
        val article = this.article
        // The article may be null, in which case the tap only records the analytics action.
        if (article != null) {
            v.context.startActivity(
                VideoDetailActivity.getIntent(
                    v.context,
                    article,
                    AdUtils.getFwSiteSectionId(v.context, itemModule),
                    "tve-featured-clips",
                    null
                )
            )
        }
    }
}
