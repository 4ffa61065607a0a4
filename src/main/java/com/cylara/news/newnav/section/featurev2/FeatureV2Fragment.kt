/*
 * Shows one feature section as a list of item modules. The view model is created on first use and
 * reads the NewsSection from the arguments. This fragment asks it to load and observes its
 * LiveData. On success the module is stored, cached in global under the section id, and handed to
 * the adapter with the view-type indices that the view model derives. The progressive layout then
 * shows the content or a message. Tracking and ad loading start only after a load that produced
 * rows and was not a pull-to-refresh. Both read the stored module, so they do nothing before the
 * first successful load. Retry, refresh and pull-to-refresh all reload the same way.
 */
package com.cylara.news.newnav.section.featurev2

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import com.google.android.gms.ads.AdSize
import com.cylara.news.R
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.Resource
import com.cylara.news.data.Status
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.newnav.section.SectionFragment
import com.cylara.news.other.Launcher
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.NBCAdView

class FeatureV2Fragment : SectionFragment() {

    private lateinit var section: NewsSection

    /**
     * Besides building the view model, this initializer assigns section. Any code that reads
     * section therefore needs viewModel to have been touched first, which onViewCreated does.
     * Missing arguments throw.
     */
    private val viewModel: FeatureV2ViewModel by lazy {
        section = arguments?.getParcelable(ARGS_SECTION) ?: throw NullPointerException()

        val factory = FeatureV2ViewModel.Factory(section)
        ViewModelProvider(this, factory).get(FeatureV2ViewModel::class.java)
    }

    /**
     * Other statuses, such as loading, are ignored. The orientation is read when the data arrives,
     * so the rows match the current layout.
     */
    private val navigationMenuModuleObserver = Observer<Resource<NavigationMenuModule>> {
        if (it?.status == Status.SUCCESS) {
            onDataLoaded(it.data, this.viewModel.createDataIndices(it.data, DeviceInfo.isDeviceInLandscapeOrientation()))
        } else if (it?.status == Status.ERROR) {
            onError()
        }
    }

    private var adapter: SectionAdapter? = null
    private var navigationMenuModule: NavigationMenuModule? = null

    /**
     * The adapter is created on the first call and then reused, so every caller shares one
     * instance. The first call needs the fragment to be attached to a context.
     */
    override fun getAdapter(): SectionAdapter {
        if (adapter == null) {
            adapter = SectionAdapter(context ?: throw NullPointerException())
        }

        return adapter ?: throw NullPointerException()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to the view lifecycle and is registered before loadData, so the
        // result reaches this view.
        viewModel.navigationMenuModuleLiveData.observe(viewLifecycleOwner, navigationMenuModuleObserver)

        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(
            context?.getDrawable(R.drawable.item_module_divider) ?: throw NullPointerException()
        )
        binding.sectionRecyclerView.addItemDecoration(dividerItemDecoration)
        loadData()
    }

    /**
     * On tablets the rows are rebuilt from the stored module because headline-centric modules
     * switch view type with orientation. Phones keep their existing rows.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val module = navigationMenuModule

        if (DeviceInfo.isDeviceATablet(context) && module != null) {
            getAdapter().setSourceItems(
                module,
                viewModel.createDataIndices(module, DeviceInfo.isDeviceInLandscapeOrientation()),
                section.type
            )
        }
    }

    /**
     * The first module whose section has a non-empty path is tracked. Nothing is sent if no module
     * qualifies or no data has loaded yet.
     */
    override fun track() {
        val module = this.navigationMenuModule ?: return

        module.modules?.let { list ->
            val item = list.firstOrNull {
                it.section?.path.isNullOrEmpty() == false
            }

            if (item != null) {
                AnalyticsManager.getInstance().trackFeatureLandingPageView(item)
            }
        }
    }

    /**
     * When both are given, the article wins: it opens the detail screen, and only a lone module
     * opens a standalone section.
     */
    override fun onItemClick(itemModule: ItemModule?, article: Article?) {
        if (article != null) {
            Launcher.launchDetailActivityForArticle(nbcActivity, section.id, article)
        } else if (itemModule != null) {
            Launcher.launchStandAloneSection(nbcActivity, itemModule)
        }
    }

    /**
     * A module flagged for display ads is preferred. Otherwise the first module that is not a
     * header image is used.
     */
    override fun loadAd() {
        val module = this.navigationMenuModule ?: return
        module.modules?.let { list ->
            val itemModule = list.firstOrNull { it.useForDisplayAd }
                ?: list.firstOrNull { it.template != ItemModule.Template.FEATURE_PAGE_HEADER_IMAGE }

            if (itemModule != null) {
                val section = itemModule.section ?: return
                val path = section.path
                // The leading character is dropped. For example, a path "/news" gives "news". The
                // section's adUnitLevel2 is tried the same way next, and the result is empty when
                // both are one character or shorter.
                val adUnitLevel2 =
                    when {
                        path.length > 1 -> path.substring(1)
                        section.adUnitLevel2.length > 1 -> section.adUnitLevel2.substring(1)

                        else -> ""
                    }

                // The view is added to the ad container before it is configured. The fragment
                // serves as its listener and lifecycle owner.
                NBCAdView(requireContext())
                    .apply {
                        binding.adContainer.addView(this)
                    }
                    .setAdSize(AdSize.BANNER)
                    .setAdUnit(adUnitLevel2)
                    .setContentUrl(path)
                    .setAdListener(this)
                    .setLifeCycleOwner(this@FeatureV2Fragment)
                    .loadAd(itemModule)
            }
        }
    }

    override fun onRetry() {
        loadData()
    }

    override fun refresh() {
        loadData()
    }

    override fun onRefresh() {
        loadData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the articles that onDataLoaded cached under this section id.
        global.removeArticles(this.section.id)
    }

    private fun loadData() {
        // Offline, no request is made and the load is handled as a failure, so the current
        // screen stays during a pull-to-refresh and the error view is shown otherwise.
        if (!NetworkUtils.isNetworkConnected(context)) {
            onError()
            return
        }

        // During a pull-to-refresh the swipe indicator already shows progress, so the full loading
        // view appears only for other loads.
        if (!binding.swipeRefreshLayout.isRefreshing) {
            binding.progressiveLayout.showLoading()
        }

        viewModel.loadData()
    }

    private fun onDataLoaded(navigationMenuModule: NavigationMenuModule?, dataIndices: ArrayList<SectionAdapter.DataIndex>) {
        // A result can arrive after the fragment is detached; UI updates are skipped then.
        if (!isAdded) {
            return
        }

        if (navigationMenuModule == null) {
            onError()
            return
        }

        this.navigationMenuModule = navigationMenuModule
        global.putArticles(section.id, navigationMenuModule)

        val adapter = getAdapter()
        // The adapter returns how many rows it built from the indices. Zero rows shows the
        // no-content message.
        val count = adapter.setSourceItems(navigationMenuModule, dataIndices, section.type)
        if (count == 0) {
            binding.progressiveLayout.showErrorMessage(R.string.info_no_content)
        } else {
            binding.progressiveLayout.showContent()

            // A pull-to-refresh skips tracking and ad loading, so repeated refreshes do not repeat
            // them.
            if (!binding.swipeRefreshLayout.isRefreshing) {
                track()
                loadAdInternal()
            }
        }
        // Every branch that gets here stops the refresh indicator.
        binding.swipeRefreshLayout.isRefreshing = false
    }

    private fun onError() {
        // During a refresh the content already on screen stays, instead of being replaced by the
        // error view.
        if (!binding.swipeRefreshLayout.isRefreshing) {
            binding.progressiveLayout.showErrorMessage("")
        }
        binding.swipeRefreshLayout.isRefreshing = false
    }

    companion object {

        private const val ARGS_SECTION = "section"

        /**
         * Both factories store a NewsSection under the same key, which is the only value the lazy
         * view model setup reads.
         */
        @JvmStatic
        fun newInstance(navigationMenu: NavigationMenu): FeatureV2Fragment {
            return FeatureV2Fragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGS_SECTION, NewsSection.from(navigationMenu))
                }
            }
        }

        @JvmStatic
        fun newInstance(article: Article): FeatureV2Fragment {
            return FeatureV2Fragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARGS_SECTION, NewsSection.from(article))
                }
            }
        }
    }
}
