/*
 * Binds a grid module with one lead article (index 0) and four secondary articles (indexes 1–4)
 * through data binding. setData fills a PhotoCentricViewModel with the header and lead article,
 * fills four ArticleGridViewModels with the secondary articles, and assigns them all to the
 * binding. The view models are created once per holder and refilled on each bind. onClick maps the
 * tapped view to the same article indexes and passes the module, plus that article or null for a
 * title tap, to the adapter's listener. Clicks before setData send a null module.
 */
package com.cylara.news.home.viewholder

import android.view.View
import com.cylara.news.databinding.LayoutPhotoGridCentricItemModuleBinding
import com.cylara.news.home.viewmodel.ArticleGridViewModel
import com.cylara.news.home.viewmodel.PhotoCentricViewModel
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.view.NbcRecyclerView

class GridPhotoCentricViewHolder(var binding: LayoutPhotoGridCentricItemModuleBinding, private val onClickListener: SectionAdapter.OnItemClickListener?)
    : NbcRecyclerView.ViewHolder(binding), View.OnClickListener {

    /**
     * This view model takes the context of the binding's root view.
     */
    private val viewModel: PhotoCentricViewModel = PhotoCentricViewModel(binding.root.context)
    private val articleViewModel1: ArticleGridViewModel = ArticleGridViewModel()
    private val articleViewModel2: ArticleGridViewModel = ArticleGridViewModel()
    private val articleViewModel3: ArticleGridViewModel = ArticleGridViewModel()
    private val articleViewModel4: ArticleGridViewModel = ArticleGridViewModel()

    private var itemModule: ItemModule? = null

    init {
        binding.title.setOnClickListener(this)
        binding.leadArticle.container.setOnClickListener(this)
        // investigationTitle is nullable in the binding, so its listener is set only when that
        // view exists.
        binding.investigationTitle?.setOnClickListener(this)
        binding.secondaryArticle1.container.setOnClickListener(this)
        binding.secondaryArticle2.container.setOnClickListener(this)
        binding.secondaryArticle3.container.setOnClickListener(this)
        binding.secondaryArticle4.container.setOnClickListener(this)
    }

    fun setData(dataIndex: SectionAdapter.DataIndex, itemModule: ItemModule?, navigationItemType: Int) {
        // A null module leaves whatever an earlier bind put in the view models.
        if (itemModule == null) return
        
        this.itemModule = itemModule
        // Example: the first module (moduleIndex 0) on a TYPE_INVESTIGATION_HOME screen shows the
        // header. Module 1 on that screen, or module 0 on any other type, does not.
        viewModel.setNeedToShowHeader(dataIndex.moduleIndex == 0 && navigationItemType == ArticleUtils.TYPE_INVESTIGATION_HOME)
        viewModel.setHeadlineArticle(itemModule, itemModule.getArticle(0))
        viewModel.setNavigationType(navigationItemType)
        binding.viewModel = viewModel

        // Indexes 1–4 here match the secondary containers that onClick handles.
        val article1: Article = itemModule.getArticle(1)
        articleViewModel1.setData(article1, navigationItemType)
        val article2: Article = itemModule.getArticle(2)
        articleViewModel2.setData(article2, navigationItemType)
        val article3: Article = itemModule.getArticle(3)
        articleViewModel3.setData(article3, navigationItemType)
        val article4: Article = itemModule.getArticle(4)
        articleViewModel4.setData(article4, navigationItemType)
        // The view models are assigned after they are filled, so the binding reads the current
        // bind's data.
        binding.secondaryArticleViewModel1 = articleViewModel1
        binding.secondaryArticleViewModel2 = articleViewModel2
        binding.secondaryArticleViewModel3 = articleViewModel3
        binding.secondaryArticleViewModel4 = articleViewModel4
    }

    override fun onClick(view: View) {
        if (view == binding.title 
            || view == binding.titleContainer
            || view == binding.investigationTitle) {
            // A null article tells the listener the module itself was chosen, not one of its
            // articles.
            onClickListener?.onItemClick(itemModule, null)
        } else if (view == binding.leadArticle.container) {
            // The lead container maps to article 0, which matches the headline set in setData.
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
