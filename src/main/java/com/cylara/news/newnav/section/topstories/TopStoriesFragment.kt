/*
 * Shows the top-stories section as a scrolling list, with a live-context bar, a banner ad and
 * paged "load more" stories. The view models come from the host activity: TopStoriesViewModel
 * supplies the main feed and later pages, LiveContextDataViewModel supplies the bar's data, and
 * TveScheduleViewModel supplies the live TV schedules. A successful feed goes through
 * navigationMenuModuleObserver into onDataLoaded, which caches it in `global` under the section
 * id, fills the SectionAdapter and then tracks the page and loads an ad. onViewStateRestored
 * reuses that cache while it has not expired; otherwise it starts a fresh load. Calls must come in
 * order: onCreate reads `section`, onCreateView builds the lateinit view models from it, and
 * onViewCreated attaches the observers.
 */
package com.cylara.news.newnav.section.topstories

import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdSize
import com.cylara.news.R
import com.cylara.news.activity.search.SearchActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.AnalyticsUtils
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.data.Resource
import com.cylara.news.data.Status
import com.cylara.news.data.repository.InMemoryArticleCache
import com.cylara.news.feedback.EnjoyAppDialog
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.TabBarItem
import com.cylara.news.model.tve.TvSchedule
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.newnav.section.SectionAdapter
import com.cylara.news.newnav.section.SectionFragment
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.tve.schedule.TveScheduleViewModel
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.LiveContextBarView
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.ProgressiveFrameLayout

/**
 * Fragment to display top news and other top stories after that.
 */
class TopStoriesFragment : SectionFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Activity-scoped, so its `page` and `isLoadingMore` counters are shared by the scroll
     * listener, the retry listener and both feed observers.
     */
    private lateinit var topStoriesViewModel: TopStoriesViewModel
    private lateinit var liveContextDataViewModel: LiveContextDataViewModel
    private lateinit var liveStreamingVideoViewModel: LiveStreamingVideoViewModel
    private lateinit var tveScheduleViewModel: TveScheduleViewModel
    /**
     * Null until getAdapter first runs, and only getAdapter assigns it; until then every
     * `adapter?.` call below does nothing.
     */
    private var adapter: SectionAdapter? = null
    /**
     * The last feed that loaded successfully. It is written back to the cache in onDestroy and
     * read by loadAd, onConfigurationChanged and click tracking.
     */
    private var navigationMenuModule: NavigationMenuModule? = null
    /**
     * The latest live-context feed, from the observer or the cache. It is re-applied on resume, on
     * configuration change and when the TVE preference changes.
     */
    private var liveContextModule: NavigationMenuModule? = null
    /**
     * Once non-null, onResume reuses these schedules instead of requesting them again.
     */
    private var tvSchedules: Array<TvSchedule>? = null
    /**
     * Its `parent` being non-null is how updateLiveContextBar knows the bar is currently attached.
     */
    private lateinit var liveContextBarView: LiveContextBarView
    /**
     * Becomes true after the first home page view sent while breaking news was active, so later
     * views pass false for that flag.
     */
    private var isOverlayHomePageSend = false
    private lateinit var section: NewsSection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Must be read before onCreateView, because the TopStoriesViewModel factory needs it. A
        // fragment built without the newInstance arguments throws here.
        section = arguments?.getParcelable(ARGS_SECTION)!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        activity?.let {
            // ViewModelProvider uses the factory only when no TopStoriesViewModel exists yet for
            // this activity, so later calls get the existing instance and its state.
            topStoriesViewModel =
                ViewModelProvider(
                    it, TopStoriesViewModel.Factory(
                        section,
                        ManifestUtils.getInstance().manifest!!
                    )
                )[TopStoriesViewModel::class.java]
            liveContextDataViewModel =
                ViewModelProvider(it)[LiveContextDataViewModel::class.java]
            liveStreamingVideoViewModel =
                ViewModelProvider(it)[LiveStreamingVideoViewModel::class.java]
            tveScheduleViewModel = ViewModelProvider(it)[TveScheduleViewModel::class.java]
            liveContextBarView = LiveContextBarView(it)
        }

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These observers are bound to the view lifecycle. A new view re-observes and receives
        // each LiveData's latest value again, which can run onDataLoaded once more after
        // recreation.
        topStoriesViewModel.navigationMenuModuleLiveData.observe(
            viewLifecycleOwner, navigationMenuModuleObserver
        )

        topStoriesViewModel.loadMoreModuleLiveData
            .observe(viewLifecycleOwner, loadMoreObserver)

        liveContextDataViewModel.liveContextData
            .observe(viewLifecycleOwner, liveContextDataObserver)

        // Only the TVE authentication key is acted on, in onSharedPreferenceChanged.
        com.cylara.news.utils.SharedPreferences.getInstance().preference
            .registerOnSharedPreferenceChangeListener(this)

        val dividerDrawable = requireContext().getDrawable(R.drawable.item_module_divider)
        val spaceDrawable = requireContext().getDrawable(R.drawable.subsection_article_divider)
        binding.sectionRecyclerView.addItemDecoration(
            TopStoriesItemDecoration(
                dividerDrawable!!,
                spaceDrawable!!
            )
        )

        // A retry after a failed page takes the same path as reaching the bottom of the list.
        adapter?.setLoadMoreRetryListener(object : ProgressiveFrameLayout.OnRetryListener {
            override fun onRetry() {
                topStoriesViewModel.loadMore()
                adapter?.showLoadingMore(true)
            }
        })

        // The `dy > 0` test in the condition below ignores calls with no downward movement. The
        // `isLoadingMore` test stops duplicate page requests while one is pending; the feed and
        // load-more observers clear that flag on success.
        binding.sectionRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Scrolling down to the end of the list loads the next page of latest stories.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && !topStoriesViewModel.isLoadingMore) {
                    topStoriesViewModel.loadMore()
                    adapter?.showLoadingMore(true)
                }
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This state is read back in onViewStateRestored to return to the same scroll position.
        outState.putParcelable(
            SAVED_STATE_LIST_STATE,
            binding.sectionRecyclerView.layoutManager?.onSaveInstanceState()
        )
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val recyclerViewState = savedInstanceState?.getParcelable<Parcelable>(SAVED_STATE_LIST_STATE)

        // Read again here because this callback also runs after recreation.
        section = arguments?.getParcelable(ARGS_SECTION)!!
        // `global` is filled by onDataLoaded and onDestroy under the same section id.
        val articles = global.getArticles(section.id)

        // The cache is used only when it exists and isExpired() is false. Otherwise the list
        // resets to the top and the result of getTopStories arrives through
        // navigationMenuModuleObserver.
        if (articles != null && !isExpired()) {
            navigationMenuModule = articles
            liveContextModule = global.getArticles(InMemoryArticleCache.KEY_LIVE_CONTEXT)
            updateLiveContextBar(liveContextModule)
            adapter?.apply {
                // Indices depend on phone versus tablet and on orientation, so they are rebuilt
                // from the cached feed rather than stored.
                val dataIndices = topStoriesViewModel.createDataIndices(
                    articles,
                    DeviceInfo.isDeviceAPhone(context),
                    DeviceInfo.isDeviceInLandscapeOrientation()
                )
                setSourceItems(articles, dataIndices, section.type)
            }
            adapter?.notifyDataSetChanged()
            // Posting defers the scroll restore and showContent until after the items just set are
            // handled in the current pass.
            binding.sectionRecyclerView.post {
                binding.sectionRecyclerView.layoutManager?.onRestoreInstanceState(recyclerViewState)
                binding.progressiveLayout.showContent()
            }
        } else {
            binding.sectionRecyclerView.layoutManager?.scrollToPosition(0)
            topStoriesViewModel.getTopStories()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only tablets rebuild their indices on rotation. `false` is passed for isPhone because
        // this branch has already established a tablet.
        if (DeviceInfo.isDeviceATablet(context) && navigationMenuModule != null) {

            val dataIndices = topStoriesViewModel.createDataIndices(
                navigationMenuModule,
                false,
                DeviceInfo.isDeviceInLandscapeOrientation()
            )
            getAdapter().setSourceItems(navigationMenuModule, dataIndices, section.type)
        }

        // Both live-context steps run on every configuration change, whether or not the device is
        // a tablet.
        setLcbLiveContextData(liveContextModule)
        updateLiveContextBar(liveContextModule)
    }

    /**
     * Pull-to-refresh, refresh() and the error-view retry all go through loadData.
     */
    override fun onRefresh() {
        loadData()
    }

    override fun refresh() {
        loadData()
    }

    override fun onRetry() {
        loadData()
    }

    private fun loadData() {
        // Without a network connection, nothing is requested and the load is handled as a failure.
        if (!NetworkUtils.isNetworkConnected(context)) {
            // With no connection, this shows the error view, or only stops the refresh spinner
            // when the load came from a pull.
            onError()
            return
        }
        /**
         * if pulled down to refresh, then don't show loading and let the refresh indicator
         * spin for data refresh.
         */
        if (!binding.swipeRefreshLayout.isRefreshing) {
            binding.progressiveLayout.showLoading()
        }
        // Nothing is returned here; the outcome arrives through navigationMenuModuleObserver.
        topStoriesViewModel.getTopStories()
    }

    override fun getAdapter(): SectionAdapter {
        // The field outlives each view, so the same adapter is reused when the view is recreated.
        if (adapter == null) adapter = SectionAdapter(requireContext())
        return adapter!!
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu before the superclass adds its own.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                activity?.let {
                    startActivity(
                        SearchActivity.getIntent(
                            it,
                            "top nav news"
                        )
                    )
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * An article click is tracked if the manifest enables home module tracking, then opens the
     * weather screen for radar articles and the detail screen otherwise. A click on a module alone
     * opens weather when its only item is a radar article, and the standalone section otherwise.
     * An article with a null module does nothing.
     */
    override fun onItemClick(itemModule: ItemModule?, article: Article?) {
        if (article != null && itemModule != null) {
            val manifest = ManifestUtils.getInstance().manifest
            val omniture = manifest!!.omniture
            if (omniture.isHomeModuleTrackEnabled) {
                trackArticleClick(itemModule, article)
            }
            // Type 32 is the weather article
            if (article.type == ArticleUtils.TYPE_INTERACTIVE_RADAR) {
                Launcher.launchWeatherFromTopStories(nbcActivity)
            } else {
                Launcher.launchDetailActivityForArticle(nbcActivity, section.id, article)
            }
        } else itemModule?.let {
            if (it.items != null && it.items.size == 1) {
                val article = itemModule.items[0]
                if (article.type == ArticleUtils.TYPE_INTERACTIVE_RADAR) {
                    Launcher.launchWeatherFromTopStories(nbcActivity)
                    return
                }
            }
            Launcher.launchStandAloneSection(nbcActivity, itemModule)
        }
    }

    /**
     * Positions are sent 1-based. Example: the third module and its second article give indices 2
     * and 1 and send 3 and 2. A module missing from the feed gives -1, so it is sent as 0. With no
     * feed loaded, the module index is 0 and is sent as 1.
     */
    private fun trackArticleClick(itemModule: ItemModule, article: Article): Int {
        val modules = navigationMenuModule?.modules
        val moduleIndex =
            if (navigationMenuModule != null && modules != null) navigationMenuModule!!.modules!!.indexOf(
                itemModule
            ) else 0
        val articleIndex = itemModule.items.indexOf(article)
        val params = AnalyticsUtils.appendHomeModulePosition(moduleIndex + 1, articleIndex + 1)
        AnalyticsManager.getInstance()
            .trackAction(params, "homepage module clicks")
        return moduleIndex
    }

    private fun onDataLoaded(
        navigationMenuModule: NavigationMenuModule?,
        dataIndexes: ArrayList<SectionAdapter.DataIndex>?
    ) {
        // Results can arrive after the fragment is detached, and the binding calls below require
        // it attached.
        if (!isAdded) return
        if (navigationMenuModule == null) {
            onError()
            return
        }
        this.navigationMenuModule = navigationMenuModule
        global.putArticles(section.id, navigationMenuModule)
        // setSourceItems returns the number of list items; zero shows the "no content" message
        // instead of an empty list.
        val itemCount = getAdapter().setSourceItems(navigationMenuModule, dataIndexes ?: ArrayList(), section.type)
        if (itemCount == 0) {
            binding.progressiveLayout.showErrorMessage(R.string.info_no_content)
        } else {
            binding.progressiveLayout.showContent()
            // Page tracking and ad loading are skipped on a pull-to-refresh, so refreshing does
            // not repeat them.
            if (!binding.swipeRefreshLayout.isRefreshing) {
                track()
                loadAdInternal()
            }
        }
        // This must come after the isRefreshing check above. Clearing it earlier would make every
        // refresh track and load an ad.
        binding.swipeRefreshLayout.isRefreshing = false
        binding.sectionRecyclerView.layoutManager?.scrollToPosition(0)
        // Each successful load also refreshes the live TV schedules when live TV is enabled.
        if (tveScheduleViewModel.isLiveTvEnabled()) {
            tveScheduleViewModel.refreshTvSchedules()
                .observe(viewLifecycleOwner, tvSchedulesObserver)
        }
        adapter?.setSectionKey(section.id!!)
    }

    private fun onError() {
        // During a pull-to-refresh the current content stays and only the spinner stops.
        if (!binding.swipeRefreshLayout.isRefreshing)
            binding.progressiveLayout.showErrorMessage("")
        binding.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * On success, indices are built from `resource.data`, which may be null; onDataLoaded then
     * shows the error view. Clearing isLoadingMore lets paging resume, and any other status is
     * ignored.
     */
    private val navigationMenuModuleObserver: Observer<Resource<NavigationMenuModule>> =
        Observer { resource ->
            if (resource?.status == Status.SUCCESS) {

                onDataLoaded(
                    resource.data,
                    topStoriesViewModel.createDataIndices(
                        resource.data,
                        DeviceInfo.isDeviceAPhone(context),
                        DeviceInfo.isDeviceInLandscapeOrientation(context)
                    )
                )
                topStoriesViewModel.isLoadingMore = false
            } else if (resource?.status == Status.ERROR) {
                onError()
            }
        }

    private val loadMoreObserver: Observer<Resource<NavigationMenuModule>> = Observer { resource ->
        if (resource == null) return@Observer

        // Only the first module's items decide whether the page held anything.
        val articles = resource.data?.modules?.firstOrNull()?.items
        if (resource.status == Status.SUCCESS) {
            topStoriesViewModel.isLoadingMore = false
            adapter?.showLoadingMore(false)
            if (!articles.isNullOrEmpty()) {
                // `page` advances only when a page has items, so an empty page appends nothing and
                // the next request asks for the same page number.
                topStoriesViewModel.page += 1
                adapter?.appendLatestStoriesData(resource.data)
            }
        } else if (resource.status == Status.ERROR) {
            // The adapter's load-more error view calls the retry listener set in onViewCreated.
            adapter?.onLoadMoreError()
        }
    }

    private val liveContextDataObserver: Observer<Resource<NavigationMenuModule>> =
        Observer { resource ->
            if (resource != null) {
                if (resource.status == Status.SUCCESS) {
                    // A successful response without data leaves the current bar unchanged.
                    val navigationMenuModule = resource.data ?: return@Observer
                    liveContextModule = navigationMenuModule
                    setLcbLiveContextData(liveContextModule)
                    updateLiveContextBar(navigationMenuModule)
                } else if (resource.status == Status.ERROR) {
                    NbcErrorResponseCaller.logError("", resource.error!!)
                }
            }
        }

    override fun track() {
        val nbcActivity = nbcActivity
        if (nbcActivity is HomeActivity) {
            // True only on the first call after the breaking-news animation has finished. Example:
            // the first such call sends `isShowing()` as the flag, and every later call sends
            // false.
            val isBreakingActive: Boolean =
                nbcActivity.breakingNewsView.isBreakingAnimationFinished && !isOverlayHomePageSend
            if (isBreakingActive) {
                isOverlayHomePageSend = true
            }
            AnalyticsManager.getInstance()
                .trackHomePageView(nbcActivity.breakingNewsView.isShowing() && isBreakingActive)
            // onResume reads this activity flag and sends a page view itself when the flag is
            // false and no feed has loaded yet.
            nbcActivity.setTrackHomePageView(false)
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsManager.getInstance()
            .trackOverlayAsAction(
                OverlayAction("Bottom Navigation Bar")
            )
        nbcActivity?.setEmptyTitle()
        nbcActivity?.toolbar?.updateBrandingIcon(true)
        // The cast requires the host activity to be a HomeActivity.
        if (!(nbcActivity as HomeActivity).getTrackHomePageView()) {
            if (navigationMenuModule == null) {
                track()
            }
        }

        updateLiveContextBar(liveContextModule)
        if (tveScheduleViewModel.isLiveTvEnabled()) {
            // Without cached schedules they are requested; otherwise the current program is picked
            // from the cached ones, whereas the observer uses the first schedule.
            if (tvSchedules == null) {
                tveScheduleViewModel.refreshTvSchedules()
                    .observe(viewLifecycleOwner, tvSchedulesObserver)
            } else {
                adapter?.setLiveTvTitleSourceItems(
                    tveScheduleViewModel.getCurrentProgram(
                        tvSchedules!!
                    )
                )
            }
        }
        // The dialog is created and shown on every resume.
        val enjoyDialog = EnjoyAppDialog.newInstance("home")
        enjoyDialog.show(fragmentManager!!, "EnjoyAppDialogHome")
    }

    private val tvSchedulesObserver: Observer<Resource<Array<TvSchedule>>> = Observer { it ->
        if (it != null) {
            if (it.status == Status.SUCCESS) {
                val tvSchedules = it.data ?: return@Observer
                this@TopStoriesFragment.tvSchedules = tvSchedules
                // Only the first schedule of the response is passed to the adapter.
                adapter?.setLiveTvTitleSourceItems(tvSchedules.firstOrNull())
            } else if (it.status == Status.ERROR) {
                NbcErrorResponseCaller.logError("", it.error!!)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saving here lets a recreated fragment rebuild from the cache in onViewStateRestored.
        global.putArticles(section.id, navigationMenuModule)
    }

    /**
     * Chooses the ad unit and adds a new banner view to adContainer on each call.
     */
    override fun loadAd() {
        navigationMenuModule?.apply {
            val sourceItems = modules ?: return
            // This local `section` is the first module's section, not the fragment's field; if it
            // is null, no ad loads.
            val section = sourceItems[0].section ?: return
            val itemModule = sourceItems.firstOrNull { it.useForDisplayAd }

            // The first module flagged useForDisplayAd picks the unit from its path without the
            // first character, e.g. "/news" gives "news". A path of one character or less falls
            // back to adUnitLevel2, also without its first character, and then to an empty unit.
            // With no flagged module, the unit is "home".
            val adUnit = if (itemModule != null) {
                val screenNameFromPath = itemModule.section.path
                if (screenNameFromPath.length > 1) {
                    screenNameFromPath.substring(1)
                } else if (section.adUnitLevel2.length > 1) {
                    section.adUnitLevel2.substring(1)
                } else {
                    ""
                }
            } else {
                "home"
            }

            val nbcAdView = NBCAdView(requireContext())
            binding.adContainer.addView(nbcAdView)
            nbcAdView
                .setAdSize(AdSize.BANNER)
                .setAdUnit(adUnit)
                .setContentUrl("/")
                .setAdListener(this@TopStoriesFragment)
                .setLifeCycleOwner(this@TopStoriesFragment)
                .loadAd(itemModule)
        }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // Changes to any other key are ignored.
        when (key) {
            "PREF_IS_TVE_AUTHENTICATED" -> {
                updateLiveContextBar(liveContextModule)
            }
        }
    }

    /**
     * Update Live Tv or Live Content View Bar.
     *
     * @param liveContextModules NavigationMenuModule which has the Live Video articles to display in the Live Content bar.
     */
    private fun updateLiveContextBar(liveContextModules: NavigationMenuModule?) {
        // The bar shows only when the first module has articles. The `parent` checks make both
        // branches run only on a change in state, so repeated calls just update the bar's module.
        // Attaching the bar flattens the toolbar and shows the shadow; detaching restores the
        // toolbar elevation and hides the shadow.
        val isLiveContextAvail = liveContextModules?.modules?.firstOrNull()
        if (isLiveContextAvail != null && isLiveContextAvail.hasArticles()) {
            if (liveContextBarView.parent == null) {
                val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                binding.liveContextView.addView(liveContextBarView, 0, params)
                val activity = activity as HomeActivity?
                if (activity != null) {
                    activity.toolbar?.elevation = 0f
                }
                binding.lcbShadow.visibility = View.VISIBLE
            }
            liveContextBarView.setItemModule(isLiveContextAvail)
        } else {
            if (liveContextBarView.parent != null) {
                binding.liveContextView.removeView(liveContextBarView)
                val activity = activity as HomeActivity?
                if (activity != null) {
                    activity.toolbar?.elevation = resources.getDimension(R.dimen.toolbar_elevation)
                }
                binding.lcbShadow.visibility = View.GONE
            }
        }
    }

    private fun setLcbLiveContextData(navigationMenuModule: NavigationMenuModule?) {
        val manifestUtils = ManifestUtils.getInstance()
        // Nothing is shared with the streaming view model unless watch-live-TV is enabled.
        if (!manifestUtils.isWatchLiveTvEnabled) {
            return
        }
        val liveContextAvail = navigationMenuModule?.modules?.firstOrNull()
        if (liveContextAvail != null && liveContextAvail.hasArticles()) {
            // The full response is stored even when the return below then leaves liveStreamArticle
            // unchanged.
            liveStreamingVideoViewModel.lcbResponse = navigationMenuModule
            val lcBLiveContextAsset = liveContextAvail.items[0]
            if (null != lcBLiveContextAsset && null != lcBLiveContextAsset.leadMedia) {
                // A lead item not flagged for the bar keeps whichever stream article was set
                // before.
                if (!lcBLiveContextAsset.leadMedia.isInLiveContextBar) {
                    return
                }
                val previousLCBContentID: String? =
                    liveStreamingVideoViewModel.liveStreamArticle?.leadMedia?.contentID
                val isPreRollPlayed = liveStreamingVideoViewModel.isPreRollPlayed.value ?: false
                // When a pre-roll has played and the stream's content ID changes, the pre-roll
                // flag is reset for the new stream. postValue delivers that change to observers
                // asynchronously.
                if (isPreRollPlayed && previousLCBContentID != null && previousLCBContentID != lcBLiveContextAsset.leadMedia.contentID) {
                    liveStreamingVideoViewModel.isPreRollPlayed.postValue(false)
                }
                liveStreamingVideoViewModel.liveStreamArticle = lcBLiveContextAsset
            }
        } else {
            // Without live-context articles, the stream article is cleared.
            liveStreamingVideoViewModel.liveStreamArticle = null
        }
    }

    /**
     * Both factories store a NewsSection under ARGS_SECTION and differ only in what it is built
     * from.
     */
    companion object {
        private const val ARGS_SECTION = "section"
        private const val SAVED_STATE_LIST_STATE = "RECYCLER_VIEW_LAYOUT_STATE"

        @JvmStatic
        fun newInstance(navigationMenu: NavigationMenu): TopStoriesFragment {
            val fragment = TopStoriesFragment()
            val args = Bundle()
            args.putParcelable(ARGS_SECTION, NewsSection.from(navigationMenu))
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun newInstance(tabBarItem: TabBarItem): TopStoriesFragment {
            val fragment = TopStoriesFragment()
            val args = Bundle()
            args.putParcelable(ARGS_SECTION, NewsSection.from(tabBarItem))
            fragment.arguments = args
            return fragment
        }
    }
}
