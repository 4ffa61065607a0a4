package com.cylara.news.newnav.section.investigation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.data.Resource
import com.cylara.news.data.repository.ArticleRepository
import com.cylara.news.extensions.observeOnce
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.viewmodel.NbcViewModel

/**
 * Loads the investigations section and lays out its rows: the unit's branding banner (with the
 * submit-a-tip button on tablets), the wide submit-a-tip button on phones, then the modules.
 */
class InvestigationsViewModel(
    private val section: NewsSection
) : NbcViewModel() {

    val navigationMenuModuleLiveData = MutableLiveData<Resource<NavigationMenuModule>>()

    /** The toolbar shows the unit's title once the branding banner has scrolled under it. */
    var isAppTitleAdded = false

    /** The submit-a-tip toolbar action shows while the banner's own button is out of view. */
    var showSubmitTipMenu = false

    fun createDataIndices(navigationMenuModule: NavigationMenuModule?, isInLandscapeOrientation: Boolean): ArrayList<SectionAdapter.DataIndex> {
        val data = ArrayList<SectionAdapter.DataIndex>()
        val modules = navigationMenuModule?.modules
        // No modules means no rows at all, not even the banner or the ad.
        if (modules.isNullOrEmpty()) {
            return data
        }

        // -1 marks rows that belong to no module.
        data.add(SectionAdapter.DataIndex(-1, SectionAdapter.INVESTIGATIVE_BRAND_BANNER))
        if (!DeviceInfo.isDeviceATablet(null)) {
            data.add(SectionAdapter.DataIndex(-1, SectionAdapter.SUBMIT_TIP_WIDE_BUTTON))
        }

        // The index is the module's position in the full list, so skipped modules leave gaps in
        // the indices.
        modules.forEachIndexed { index, itemModule ->
            if (!itemModule.hasArticles()) {
                return@forEachIndexed
            }
            // A template not listed here adds no row, but a sponsored row can still follow it.
            when (itemModule.template) {
                ItemModule.Template.PHOTO_CENTRIC -> data.add(SectionAdapter.DataIndex(index, SectionAdapter.PHOTO_CENTRIC))
                // Landscape has room for the photo layout.
                ItemModule.Template.HEADLINE_CENTRIC -> data.add(SectionAdapter.DataIndex(index,
                        if (isInLandscapeOrientation) SectionAdapter.PHOTO_CENTRIC else SectionAdapter.HEADLINE_CENTRIC))
                ItemModule.Template.SINGLE_STORY -> data.add(SectionAdapter.DataIndex(index, SectionAdapter.SINGLE_STORY))
                ItemModule.Template.CUSTOM_HTML, ItemModule.Template.NBC_NEWS_LIVE_EMBED ->
                    data.add(SectionAdapter.DataIndex(index, SectionAdapter.CUSTOM_HTML_ARTICLE))
                else -> {
                }
            }
            // Marketing builds never show sponsored rows.
            if (!DevSettings.isMarketingBuildEnabled && itemModule.section.sponsored
                    && !itemModule.section.sponsorArticle.isNullOrEmpty()) {
                data.add(SectionAdapter.DataIndex(index, SectionAdapter.SPONSORED_ARTICLE))
            }
        }

        // The ad row goes fifth, or last in shorter lists.
        data.add(minOf(4, data.size), SectionAdapter.DataIndex(-1, SectionAdapter.AD_VIEW))
        // For example, banner, tip button and three module rows put the ad at index 4, before the
        // third module row. With only the banner and tip button, the ad goes last at index 2.
        return data
    }

    fun loadData() {
        ArticleRepository.getArticles(section)
            .observeOnce {
                @Suppress("UNCHECKED_CAST")
                navigationMenuModuleLiveData.value = it as Resource<NavigationMenuModule>
            }
    }

    /**
     * The view model takes a section argument, which the default factory can't supply.
     */
    class Factory(private val section: NewsSection) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns this view model whatever class is asked for.
            return InvestigationsViewModel(section) as T
        }
    }
}
