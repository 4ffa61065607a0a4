/*
 * Binds an item module to a list-style layout holding a lead article and four secondary articles,
 * and reports taps to the section's click listener. setData puts article 0 into a
 * PhotoCentricViewModel and articles 1 to 4 into four ListArticleViewModel instances, which are
 * created once per holder and refilled on each bind. Unlike the headline-centric holder, the
 * header is always off and the lead summary's visibility is left to the layout. onClick maps each
 * tapped view back to the article index bound to it.
 */
package com.cylara.news.home.viewholder

import android.view.View
import com.cylara.news.databinding.LayoutPhotoListCentricItemModuleBinding
import com.cylara.news.home.viewmodel.PhotoCentricViewModel
import com.cylara.news.model.ItemModule
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.viewmodel.ListArticleViewModel

class ListPhotoCentricViewHolder(var binding: LayoutPhotoListCentricItemModuleBinding,
                                 private val onClickListener: SectionAdapter.OnItemClickListener?)
    : NbcRecyclerView.ViewHolder(binding), View.OnClickListener {

    /**
     * Last module passed to setData, read by onClick. A tap before the first bind therefore
     * reports a null module and a null article.
     */
    private var itemModule: ItemModule? = null

    private val viewModel = PhotoCentricViewModel(binding.root.context)
    private val articleViewModel1 = ListArticleViewModel()
    private val articleViewModel2 = ListArticleViewModel()
    private val articleViewModel3 = ListArticleViewModel()
    private val articleViewModel4 = ListArticleViewModel()

    init {
        binding.title.setOnClickListener(this)
        binding.leadArticle.container.setOnClickListener(this)
        binding.secondaryArticle1.container.setOnClickListener(this)
        binding.secondaryArticle2.container.setOnClickListener(this)
        binding.secondaryArticle3.container.setOnClickListener(this)
        binding.secondaryArticle4.container.setOnClickListener(this)
    }

    /**
     * A null module returns early, leaving the earlier bindings and the stored module in place.
     */
    fun setData(itemModule: ItemModule?, navigationItemType: Int) {
        if (itemModule == null) {
            return
        }
        this.itemModule = itemModule

        // The header is never shown here, whatever the section position or navigation type.
        viewModel.setNeedToShowHeader(false)
        val leadArticle = itemModule.getArticle(0)
        viewModel.setHeadlineArticle(itemModule, leadArticle)
        viewModel.setNavigationType(navigationItemType)
        binding.viewModel = viewModel

        // Slots 1 to 4 take articles 1 to 4 in order, matching the indices onClick uses.
        var article = itemModule.getArticle(1)
        articleViewModel1.setData(article, navigationItemType)
        article = itemModule.getArticle(2)
        articleViewModel2.setData(article, navigationItemType)
        article = itemModule.getArticle(3)
        articleViewModel3.setData(article, navigationItemType)
        article = itemModule.getArticle(4)
        articleViewModel4.setData(article, navigationItemType)
        binding.secondaryArticleViewModel1 = articleViewModel1
        binding.secondaryArticleViewModel2 = articleViewModel2
        binding.secondaryArticleViewModel3 = articleViewModel3
        binding.secondaryArticleViewModel4 = articleViewModel4
    }

    override fun onClick(view: View) {
        // Title taps send a null article, so only the module is reported.
        if (view == binding.title || view == binding.titleContainer) {
            onClickListener?.onItemClick(itemModule, null)
        } else if (view == binding.leadArticle.container) {
            onClickListener?.onItemClick(itemModule, itemModule?.getArticle(0))
        } else if (view == binding.secondaryArticle1.container) {
            onClickListener?.onItemClick(itemModule, itemModule?.getArticle(1))
        } else if (view == binding.secondaryArticle2.container) {
            onClickListener?.onItemClick(itemModule, itemModule?.getArticle(2))
        } else if (view == binding.secondaryArticle3.container) {
            onClickListener?.onItemClick(itemModule, itemModule?.getArticle(3))
        } else if (view == binding.secondaryArticle4.container) {
            onClickListener?.onItemClick(itemModule, itemModule?.getArticle(4))
        }
    }
}
