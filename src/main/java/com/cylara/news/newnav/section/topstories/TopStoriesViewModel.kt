/*
 * Loads the top stories feed for a section and turns it into an ordered list of rows for
 * SectionAdapter. The first page is requested right after construction through a main looper post,
 * and its result is placed in navigationMenuModuleLiveData. loadMore requests the page number held
 * in page and publishes it to loadMoreModuleLiveData. createDataIndices maps the module list to
 * DataIndex entries, each pairing a module index with a view type, and uses -1 for rows that are
 * not tied to a module.
 */
package com.cylara.news.newnav.section.topstories

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.cylara.news.data.Resource
import com.cylara.news.data.repository.ArticleRepository
import com.cylara.news.extensions.observeOnce
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.newnav.section.SectionAdapter.DataIndex
import com.cylara.news.other.UrlHelper
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.viewmodel.NbcViewModel
import kotlin.math.min

class TopStoriesViewModel(
    private val section: NewsSection,
    private val manifest: Manifest
) : NbcViewModel() {

    /**
     * Holds the result for page 1; getTopStories overwrites it on each refresh.
     */
    val navigationMenuModuleLiveData = MutableLiveData<Resource<NavigationMenuModule>>()
    /**
     * Holds the result of each loadMore request.
     */
    val loadMoreModuleLiveData = MutableLiveData<Resource<NavigationMenuModule>>()

    /**
     * The next page to request. Page 1 is fetched by getTopStories, so this starts at 2, and
     * loadMore reads it without advancing it.
     */
    var page = 2
    /**
     * Set to true here and in loadMore; no method in this class sets it back to false.
     */
    var isLoadingMore = true

    init {
        // The first load is posted to the main looper so it runs after construction has finished.
        Handler(Looper.getMainLooper()).post {
            getTopStories()
        }
    }

    /**
     * Resets page to 2 so that the next loadMore after a refresh asks for page 2. Inside
     * with(section), this is the section passed to getLatestModule.
     */
    fun getTopStories() {
        page = 2
        with(section) {
            val url =
                UrlHelper.addParams(
                    manifest.appBaseUrls.reverseChron,
                    1.toString()
                )
            ArticleRepository.getLatestModule(this, url)
                .observeOnce { navigationMenuModule ->
                    @Suppress("UNCHECKED_CAST")
                    navigationMenuModuleLiveData.value = navigationMenuModule as Resource<NavigationMenuModule>
                }
        }
    }

    // Utility functions
    fun createDataIndices(
        navigationMenuModule: NavigationMenuModule?, isPhone: Boolean, isInLandscapeOrientation: Boolean
    ): ArrayList<DataIndex> {
        // Counts LIST_CENTRIC rows, so on phones only the first two headline or photo modules get
        // that holder.
        var leadCount = 0
        val indices = arrayListOf<DataIndex>()
        navigationMenuModule?.let { module ->
            if (module.modules.isNullOrEmpty()) {
                return indices
            }

            // The upgrade row does not come from the module list, so its index is -1.
            if (ManifestUtils.getInstance().isUpgradeMessageEnabled) {
                indices.add(
                    DataIndex(
                        -1,
                        SectionAdapter.UPGRADE_MESSAGE
                    )
                )
            }

            // moduleIndex is the position in module.modules, so a template row and its sponsored
            // row share the same index.
            module.modules?.forEachIndexed { moduleIndex, item ->

                if (item.template == ItemModule.Template.HOME_SCREEN_TVE_CALL_TO_ACTION) {
                    // A TVE call-to-action row is added whether or not the module has articles,
                    // and such a module never gets a sponsored row.
                    indices.add(
                        DataIndex(
                            moduleIndex,
                            SectionAdapter.HOME_SCREEN_TVE_CALL_TO_ACTION
                        )
                    )
                } else if (item.hasArticles()) {
                    // A null template adds no template row, but the sponsored check below still
                    // runs.
                    item.template?.let { template ->
                        when (template) {
                            ItemModule.Template.HEADLINE_CENTRIC,
                            ItemModule.Template.PHOTO_CENTRIC -> {
                                // Photo-centric modules always use the photo holder, and
                                // headline-centric modules switch to it in landscape.
                                val headerHolder =
                                    if (item.template == ItemModule.Template.PHOTO_CENTRIC || isInLandscapeOrientation) {
                                        SectionAdapter.PHOTO_CENTRIC
                                    } else {
                                        SectionAdapter.HEADLINE_CENTRIC
                                    }
                                // Example: on a phone in portrait, the modules HEADLINE, PHOTO,
                                // HEADLINE give LIST_CENTRIC, LIST_CENTRIC, HEADLINE_CENTRIC. In
                                // landscape the last one becomes PHOTO_CENTRIC. On a tablet, no
                                // row is LIST_CENTRIC.
                                if (isPhone && leadCount < 2) {
                                    indices.add(
                                        DataIndex(
                                            moduleIndex,
                                            SectionAdapter.LIST_CENTRIC
                                        )
                                    )
                                    leadCount++
                                } else {
                                    indices.add(
                                        DataIndex(
                                            moduleIndex,
                                            headerHolder
                                        )
                                    )
                                }
                            }
                            ItemModule.Template.OLYMPICS_COUNT -> indices.add(
                                DataIndex(
                                    moduleIndex,
                                    SectionAdapter.OLYMPICS_COUNT_VIEW
                                )
                            )
                            ItemModule.Template.SINGLE_STORY -> indices.add(
                                DataIndex(
                                    moduleIndex,
                                    SectionAdapter.SINGLE_STORY
                                )
                            )

                            ItemModule.Template.CUSTOM_HTML -> indices.add(
                                DataIndex(
                                    moduleIndex,
                                    SectionAdapter.CUSTOM_HTML_ARTICLE
                                )
                            )

                            // Live embeds reuse the custom HTML view type.
                            ItemModule.Template.NBC_NEWS_LIVE_EMBED -> indices.add(
                                DataIndex(
                                    moduleIndex,
                                    SectionAdapter.CUSTOM_HTML_ARTICLE
                                )
                            )

                            else -> {
                            }

                        }
                    }
                    // The sponsored row follows the module's own row. It is skipped in marketing
                    // builds and when sponsorArticle is null or empty.
                    if (!DevSettings.isMarketingBuildEnabled && item.section.sponsored) {
                        val sponsorArticle = item.section.sponsorArticle
                        if (sponsorArticle != null && sponsorArticle.isNotEmpty()) {
                            indices.add(
                                DataIndex(
                                    moduleIndex,
                                    SectionAdapter.SPONSORED_ARTICLE
                                )
                            )
                        }
                    }
                }

            }
            // Inserts the AD_VIEW row at position 4, or at the end if fewer rows exist. For example,
            // with 3 rows it goes at index 3.
            indices.add(min(4, indices.size), DataIndex(-1, SectionAdapter.AD_VIEW))
        }

        return indices
    }

    /**
     * Uses the same reverseChron base URL with the current page number and does not change page
     * itself.
     */
    fun loadMore() {
        isLoadingMore = true
        with(section) {
            ArticleRepository.getLatestStories(
                UrlHelper.addParams(
                    manifest.appBaseUrls.reverseChron,
                    page.toString()
                ), 1
            )
                .observeOnce { navigationMenuModule ->
                    @Suppress("UNCHECKED_CAST")
                    loadMoreModuleLiveData.value = navigationMenuModule as Resource<NavigationMenuModule>
                }
        }
    }

    /**
     * Needed because the view model takes constructor arguments. It ignores modelClass and always
     * builds a TopStoriesViewModel from the stored section and manifest.
     */
    class Factory(val section: NewsSection, val manifest: Manifest) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TopStoriesViewModel(section, manifest) as T
        }
    }
}
