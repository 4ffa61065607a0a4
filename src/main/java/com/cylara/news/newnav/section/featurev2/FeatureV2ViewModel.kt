/*
 * Loads the articles of one section and maps its modules to adapter rows. loadData fetches from
 * ArticleRepository and republishes the result in navigationMenuModuleLiveData, which the fragment
 * observes. createDataIndices depends only on its arguments and a dev setting, so it can be run
 * again with a stored module after rotation. Factory exists to pass the section into the
 * constructor.
 */
package com.cylara.news.newnav.section.featurev2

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
import com.cylara.news.viewmodel.NbcViewModel

class FeatureV2ViewModel(
    private val section: NewsSection
) : NbcViewModel() {

    val navigationMenuModuleLiveData = MutableLiveData<Resource<NavigationMenuModule>>()

    /**
     * Each DataIndex pairs a module position with a view type, and a module can yield zero, one or
     * two rows. A null or empty module list returns an empty list without an ad row.
     */
    fun createDataIndices(navigationMenuModule: NavigationMenuModule?, isInLandscapeOrientation: Boolean): ArrayList<SectionAdapter.DataIndex> {
        val data = ArrayList<SectionAdapter.DataIndex>()
        if (navigationMenuModule?.modules.isNullOrEmpty()) {
            return data
        }

        navigationMenuModule?.modules?.forEachIndexed { index, itemModule ->
            if (itemModule.template == ItemModule.Template.FEATURE_PAGE_HEADER_IMAGE) {
                data.add(SectionAdapter.DataIndex(index, SectionAdapter.FEATURE_PAGE_HEADER))
            } else if (itemModule.hasArticles()) {
                when (itemModule.template) {
                    ItemModule.Template.NBC_NEWS_LIVE_EMBED -> {
                        data.add(SectionAdapter.DataIndex(index, SectionAdapter.CUSTOM_HTML_ARTICLE))
                    }
                    ItemModule.Template.CUSTOM_HTML -> {
                        data.add(SectionAdapter.DataIndex(index, SectionAdapter.CUSTOM_HTML_ARTICLE))
                    }
                    ItemModule.Template.SINGLE_STORY -> {
                        data.add(SectionAdapter.DataIndex(index, SectionAdapter.SINGLE_STORY))
                    }
                    ItemModule.Template.OLYMPICS_COUNT -> {
                        data.add(SectionAdapter.DataIndex(index, SectionAdapter.OLYMPICS_COUNT_VIEW))
                    }
                    ItemModule.Template.PHOTO_CENTRIC -> {
                        data.add(SectionAdapter.DataIndex(index, SectionAdapter.PHOTO_CENTRIC))
                    }
                    ItemModule.Template.HEADLINE_CENTRIC -> {
                        // landscape uses the photo-centric view type
                        val viewType = if (isInLandscapeOrientation) {
                            SectionAdapter.PHOTO_CENTRIC
                        } else {
                            SectionAdapter.HEADLINE_CENTRIC
                        }
                        data.add(SectionAdapter.DataIndex(index, viewType))
                    }
                    else -> {
                    }
                }

                // Outside marketing builds, a sponsored row follows the module's rows when its
                // section is sponsored and names a sponsor article. This can happen even for
                // templates that produced no other row.
                if (!DevSettings.isMarketingBuildEnabled() && itemModule.section.sponsored && !itemModule.section.sponsorArticle.isNullOrEmpty()) {
                    data.add(SectionAdapter.DataIndex(index, SectionAdapter.SPONSORED_ARTICLE))
                }
            }
        }

        // entry without a module index goes at position 4, or at the end of shorter lists
        data.add(minOf(4, data.size), SectionAdapter.DataIndex(-1, SectionAdapter.AD_VIEW))

        return data
    }

    fun loadData() {
        // The repository result is cast to the module type and assigned to value, which LiveData
        // requires on the main thread.
        ArticleRepository.getArticles(section)
            .observeOnce {
                @Suppress("UNCHECKED_CAST")
                navigationMenuModuleLiveData.value = it as Resource<NavigationMenuModule>
            }
    }

    class Factory(private val section: NewsSection) : ViewModelProvider.Factory {
        /**
         * This factory always builds FeatureV2ViewModel, whatever class is requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return FeatureV2ViewModel(section) as T
        }
    }
}
