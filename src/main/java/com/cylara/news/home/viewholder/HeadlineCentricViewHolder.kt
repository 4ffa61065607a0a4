/*
 * Binds one item module to a data-bound layout holding a lead article and four secondary articles,
 * and reports taps back to the section's click listener. setData puts article 0 into a
 * PhotoCentricViewModel and articles 1 to 4 into four ArticleGridViewModel instances, then assigns
 * them to the binding. The view models are built once per holder and refilled on each bind, so a
 * recycled holder reuses them. onClick maps the tapped view back to the same article index that
 * setData bound to it, using the module kept from the last bind.
 */
package com.cylara.news.home.viewholder

import android.view.View
import com.cylara.news.databinding.LayoutHeadlineCentricItemModuleBinding
import com.cylara.news.home.viewmodel.ArticleGridViewModel
import com.cylara.news.home.viewmodel.PhotoCentricViewModel
import com.cylara.news.model.ItemModule
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.view.NbcRecyclerView

class HeadlineCentricViewHolder(var binding: LayoutHeadlineCentricItemModuleBinding,
                                private val onClickListener: SectionAdapter.OnItemClickListener?)
    : NbcRecyclerView.ViewHolder(binding), View.OnClickListener {

    /**
     * Last module passed to setData, read by onClick. A tap before the first bind therefore
     * reports a null module and a null article.
     */
    private var itemModule: ItemModule? = null

    private val viewModel = PhotoCentricViewModel(binding.root.context)
    private val articleViewModel1 = ArticleGridViewModel()
    private val articleViewModel2 = ArticleGridViewModel()
    private val articleViewModel3 = ArticleGridViewModel()
    private val articleViewModel4 = ArticleGridViewModel()

    init {
        binding.title.setOnClickListener(this)
        binding.leadArticle.container.setOnClickListener(this)
        binding.secondaryArticle1.container.setOnClickListener(this)
        binding.secondaryArticle2.container.setOnClickListener(this)
        binding.secondaryArticle3.container.setOnClickListener(this)
        binding.secondaryArticle4.container.setOnClickListener(this)

        // The lead article's summary is never shown in this layout.
        binding.leadArticle.summary?.visibility = View.GONE
    }

    /**
     * A null module returns before anything changes, so the binding and the stored itemModule keep
     * whatever the previous bind set.
     */
    fun setData(dataIndex: SectionAdapter.DataIndex, itemModule: ItemModule?, navigationItemType: Int) {
        if (itemModule == null) {
            return
        }
        this.itemModule = itemModule

        // The header shows only for the section's first module when the navigation type is
        // TYPE_INVESTIGATION_HOME. For example, moduleIndex 1 on that type gives false.
        viewModel.setNeedToShowHeader(dataIndex.moduleIndex == 0 && navigationItemType == ArticleUtils.TYPE_INVESTIGATION_HOME)
        val leadArticle = itemModule.getArticle(0)
        viewModel.setHeadlineArticle(itemModule, leadArticle)
        viewModel.setNavigationType(navigationItemType)
        binding.viewModel = viewModel

        // Secondary slots 1 to 4 take articles 1 to 4 in order, matching the indices onClick uses.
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
        // Title taps pass a null article, so the listener gets the module alone. Article
        // containers pass the article at the index that setData bound to that slot.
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
