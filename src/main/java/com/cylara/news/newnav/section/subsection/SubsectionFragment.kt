/*
 * Shows one news section's article modules as a single list on phones or a 2- or 3-column grid on
 * tablets, and places one banner ad for the section. onViewCreated wires up swipe-to-refresh, the
 * retry layout and the recycler, then calls loadData. loadData observes ArticleRepository and
 * hands each result to onDataLoaded or onError. onDataLoaded stores the module, fills the adapter,
 * tracks the first page view and starts an ad. The ad goes through loadAdInternal, loadAd and the
 * NBCAdListener callbacks, and adState records where it stands so rotation and visibility changes
 * know whether to request again, show or hide it.
 */
package com.cylara.news.newnav.section.subsection

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.ads.AdSize
import com.google.android.material.appbar.AppBarLayout
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.search.SearchActivity
import com.cylara.news.ads.AdState
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.data.Status
import com.cylara.news.data.repository.ArticleRepository
import com.cylara.news.databinding.FragmentSubsectionBinding
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenu
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.newnav.EchoAdAnimator
import com.cylara.news.newnav.section.NewsSection
import com.cylara.news.newnav.section.RefreshableFragment
import com.cylara.news.other.Launcher
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.ProgressiveFrameLayout

import java.util.ArrayList

import kotlin.jvm.JvmStatic

class SubsectionFragment : RefreshableFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    NbcRecyclerView.Adapter.OnItemClickListener,
    ProgressiveFrameLayout.OnRetryListener,
    AppBarLayout.OnOffsetChangedListener,
    NBCAdView.NBCAdListener {

    companion object {
        private val LOG_TAG = SubsectionFragment::class.java.simpleName
        /**
         * Key under which both newInstance overloads store the NewsSection that the lazy section
         * property reads back.
         */
        private const val ARGS_SECTION = "section"

        @JvmStatic
        fun newInstance(navigationMenu: NavigationMenu): SubsectionFragment {
            val f = SubsectionFragment()

            val args = Bundle()
            args.putParcelable(ARGS_SECTION, NewsSection.from(navigationMenu))
            f.arguments = args
            return f
        }

        fun newInstance(article: Article): SubsectionFragment {
            val f = SubsectionFragment()

            val args = Bundle()
            args.putParcelable(ARGS_SECTION, NewsSection.from(article))
            f.arguments = args
            return f
        }
    }

    /**
     * Read on first use; throws NullPointerException when the arguments hold no NewsSection under
     * ARGS_SECTION, so the fragment must be built through newInstance.
     */
    private val section: NewsSection by lazy {
        arguments?.getParcelable<NewsSection>(ARGS_SECTION) ?: throw NullPointerException()
    }
    private lateinit var binding: FragmentSubsectionBinding
    /**
     * Built with the fragment so the span lookup inside layoutManager can refer to the same
     * adapter instance.
     */
    private val adapter = SubsectionAdapter()
    /**
     * Lazy, so device type and orientation are read once, on first use in onViewCreated. After
     * that onConfigurationChanged only changes spanCount and never swaps the manager.
     */
    private val layoutManager: LinearLayoutManager by lazy {
        if (DeviceInfo.isDeviceATablet(activity)) {
            GridLayoutManager(activity,
                if (DeviceInfo.isDeviceInLandscapeOrientation()) 3 else 2).apply {
                spanSizeLookup = SubsectionPageSpanSizeLookup(adapter, this)
            }
        } else {
            LinearLayoutManager(activity)
        }
    }

    private var bannerAdView: NBCAdView? = null
    private var adAnimator: EchoAdAnimator? = null
    /**
     * NONE means nothing is requested, or the ad was torn down by destroyAd. LOADING is set just
     * before a request, and SUCCESS or FAILED come from the listener callbacks.
     */
    private var adState = AdState.NONE
    private var navigationMenuModule: NavigationMenuModule? = null
    /**
     * Set by track() once a module exists, so onDataLoaded sends the page view only after the
     * first successful load.
     */
    private var isFirstTimePageViewTrackingSend = false

    private class SubsectionPageSpanSizeLookup(private val adapter: SubsectionAdapter,
                                               private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
        /**
         * Ad rows fill a whole grid row. For example, with spanCount 3 an ad position gets 3 spans
         * and an article gets 1.
         */
        override fun getSpanSize(position: Int): Int {
            return if (adapter.isAdView(position)) layoutManager.spanCount else 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_subsection, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding.swipeRefreshLayout) {
            setOnRefreshListener(this@SubsectionFragment)
            setColorSchemeColors(ContextCompat.getColor(this@SubsectionFragment.context ?: throw NullPointerException(), R.color.navy_blue))
        }

        binding.progressiveLayout.apply {
            setOnRetryListener(this@SubsectionFragment)
            // Loading shows at once, before the repository answers; loadData shows it again for
            // non-refresh loads.
            showLoading()
        }

        binding.sectionRecyclerView.layoutManager = layoutManager
        binding.sectionRecyclerView.adapter = adapter

        // The divider decoration is added only on phones; the tablet grid gets none.
        if (DeviceInfo.isDeviceAPhone(context)) {
            val drawable =
                (context ?: throw NullPointerException()).getDrawable(R.drawable.subsection_article_divider) ?: throw NullPointerException()
            binding.sectionRecyclerView.addItemDecoration(SubsectionItemDecoration(drawable))
        }

        adapter.setOnItemClickListener(this)
        loadData(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Phones use a plain LinearLayoutManager, which has no span count to adjust, so they
        // return early.
        if (!DeviceInfo.isDeviceATablet(activity)) {
            return
        }

        val isLandscapeOrientation = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE

        (layoutManager as? GridLayoutManager)?.spanCount =
            if (isLandscapeOrientation) 3 else 2

        // Feeds the stored module to the adapter again once the span count has changed.
        navigationMenuModule?.let {
            adapter.setSourceItems(it, section.type)
        }

        // Landscape hiding applies only inside ArticleDetailActivity. Rotating to landscape removes
        // the ad; rotating to portrait either starts a first load or shows an ad that already
        // loaded.
        if (hideAdInLandscape()) {
            if (isLandscapeOrientation) {
                hideAd()
            } else if (adState == AdState.NONE) {
                navigationMenuModule?.modules?.let {
                    loadAdInternal(it)
                }
            } else if (adState == AdState.SUCCESS) {
                // SUCCESS is set only in onAdLoaded, which assigns bannerAdView at the same
                // moment, and destroyAd clears both together.
                adapter.displayAd(bannerAdView!!)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // When the page becomes visible with no ad, it requests one. A container hidden by
        // onAdFailed makes it call loadAd directly, which skips loadAdInternal's guards and leaves
        // adState unchanged.
        if (isAdded && userVisibleHint) {
            if (adState == AdState.NONE) {
                navigationMenuModule?.let {
                    // The let has already checked the module for null, but a module whose modules
                    // list is null throws here.
                    loadAdInternal(navigationMenuModule?.modules ?: throw NullPointerException())
                }
            }

            if (DeviceInfo.isDeviceInLandscapeOrientation() && hideAdInLandscape()) {
                return
            }
            if (binding.adContainer.visibility == View.GONE && navigationMenuModule?.modules != null) {
                navigationMenuModule?.modules?.let {
                    loadAd(it)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The banner and its scroll listener belong to the view hierarchy, so they are released
        // along with it.
        destroyAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the articles that onDataLoaded stored under this section's id.
        global.removeArticles(section.id)
    }

    override fun onItemClick(value: Any?) {
        // Only Article items open the detail screen; any other clicked value is ignored.
        if (value is Article) {
            Launcher.launchDetailActivityForArticle(
                nbcActivity,
                section.id,
                value
            )
        }
    }

    private fun allowsAd(): Boolean {
        // Investigation series never get an ad; every other section type may.
        return section.type != ArticleUtils.TYPE_INVESTIGATION_SERIES
    }

    override fun onRetry() {
        loadData(false)
    }

    override fun refresh() {
        loadData(false)
    }

    override fun onRefresh() {
        loadData(true)
    }

    override fun onScrollToTop() {
        binding.sectionRecyclerView.smoothScrollToPosition(0)
    }

    private fun loadData(isPullToRefresh: Boolean) {
        // Without a network, nothing loads and the load is handled as an error.
        if (!NetworkUtils.isNetworkConnected(context)) {
            onError(isPullToRefresh)
            return
        }

        // A pull-to-refresh relies on the swipe spinner instead of the full loading view, and on
        // failure it keeps the current content.
        if (!isPullToRefresh) {
            binding.progressiveLayout.showLoading()
        }

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed. Statuses
        // other than SUCCESS and ERROR are ignored.
        ArticleRepository.getArticles(section).observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> onDataLoaded(isPullToRefresh, it.data)
                Status.ERROR -> onError(isPullToRefresh)
                else -> {
                }
            }
        })
    }

    private fun onDataLoaded(isPullToRefresh: Boolean, navigationMenuModule: NavigationMenuModule?) {
        // The callback can arrive after the fragment is detached, and then the result is dropped.
        if (!isAdded) return
        if (navigationMenuModule == null) {
            onError(isPullToRefresh)
            return
        }
        this.navigationMenuModule = navigationMenuModule
        global.putArticles(section.id, this.navigationMenuModule)
        binding.swipeRefreshLayout.isRefreshing = false
        // setSourceItems returns the item count, and 0 leads to the no-content message instead of
        // the list.
        if (adapter.setSourceItems(this.navigationMenuModule, section.type) == 0) {
            binding.progressiveLayout.showErrorMessage(R.string.info_no_content)
        } else {
            binding.progressiveLayout.showContent()
            if (!isFirstTimePageViewTrackingSend) {
                track()
            }
            // A refresh keeps the ad already shown; only a full load requests a new one.
            if (!isPullToRefresh) {
                // The module was assigned just above, so the !! holds, but a null modules list
                // throws.
                loadAdInternal(this.navigationMenuModule!!.modules ?: throw NullPointerException())
            }
        }
    }

    private fun onError(isPullToRefresh: Boolean) {
        binding.swipeRefreshLayout.isRefreshing = false
        // The error view replaces content only for full loads, so a failed refresh leaves the
        // existing list in place.
        if (!isPullToRefresh) {
            binding.progressiveLayout.showErrorMessage("")
        }
    }

    /**
     * Guards run in order: section type, then added and visible. destroyAd runs before the
     * landscape check, so a landscape detail screen ends with no ad and adState NONE. A later
     * rotation to portrait then starts a fresh load.
     */
    private fun loadAdInternal(itemModules: ArrayList<ItemModule>) {
        if (!allowsAd()) {
            return
        }
        if (!isAdded || !userVisibleHint) {
            return
        }
        destroyAd()

        if (DeviceInfo.isDeviceInLandscapeOrientation() && hideAdInLandscape()) {
            return
        }
        adState = AdState.LOADING
        loadAd(itemModules)
    }

    private fun loadAd(itemModules: ArrayList<ItemModule>) {
        // Uses only the first module's section, and returns without an ad when the list is empty
        // or that section is null.
        val itemModule = itemModules.firstOrNull() ?: return
        val itemSection = itemModule.section ?: return
        val path = itemSection.path ?: ""
        // Drops the first character of adUnitLevel2, so "xyz" becomes "yz". A null value or one of
        // length 1 gives an empty unit.
        val adUnit = itemSection.adUnitLevel2?.let {
            if (it.length > 1) {
                return@let it.substring(1)
            } else {
                return@let ""
            }
        } ?: ""
        // The view joins adContainer before it loads. This fragment receives its callbacks and is
        // its lifecycle owner.
        NBCAdView(requireContext())
            .apply {
                binding.adContainer.addView(this)
            }
            .setAdSize(AdSize.BANNER)
            .setAdUnit(adUnit)
            .setContentUrl(path)
            .setAdListener(this)
            .setLifeCycleOwner(this)
            .loadAd(itemModule)
    }

    /**
     * Unlike destroyAd, this keeps bannerAdView and adState at SUCCESS, so a rotation back to
     * portrait can show the same ad through adapter.displayAd.
     */
    private fun hideAd() {
        adapter.removeAd()
        (bannerAdView?.parent as? ViewGroup)?.removeView(bannerAdView)
    }

    /**
     * Full teardown: removes the ad from the adapter, the scroll animator and every container
     * child, then resets state to NONE so the next visibility or rotation change requests again.
     */
    private fun destroyAd() {
        adapter.removeAd()
        adAnimator?.let { binding.sectionRecyclerView.removeOnScrollListener(it) }
        adAnimator = null
        (bannerAdView?.parent as? ViewGroup)?.removeView(bannerAdView)
        binding.adContainer.removeAllViews()
        bannerAdView = null
        adState = AdState.NONE
    }

    private fun trackPageView(navigationMenuModule: NavigationMenuModule?) {
        // Investigation series are tracked by section title; other types are tracked by the first
        // module, and nothing is sent when none exists.
        if (section.type == ArticleUtils.TYPE_INVESTIGATION_SERIES) {
            AnalyticsManager.getInstance().trackInvestigationSeriesPageView(section.title)
        } else {
            navigationMenuModule?.modules?.firstOrNull()?.let {
                AnalyticsManager.getInstance().trackSubSectionPageView(it)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                activity?.let {
                    startActivity(SearchActivity.getIntent(it, "top nav section"))
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun track() {
        // Does nothing until a module has loaded, so the flag stays false and the first load still
        // tracks.
        navigationMenuModule?.let {
            trackPageView(it)
            isFirstTimePageViewTrackingSend = true
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // The bottom padding follows the collapsing app bar. For example, a height of 200 with an
        // offset of -150 gives a padding of 50.
        binding.root.setPadding(0, 0, 0, appBarLayout.measuredHeight + verticalOffset)
    }

    fun hideAdInLandscape(): Boolean {
        // Landscape hiding of the ad applies only when the host is ArticleDetailActivity.
        return activity is ArticleDetailActivity
    }

    override fun onAdLoaded(adView: NBCAdView) {
        // The loaded view and SUCCESS are recorded even when landscape hides the ad, so a later
        // rotation to portrait can show it without a new request.
        adState = AdState.SUCCESS
        bannerAdView = adView
        if (DeviceInfo.isDeviceInLandscapeOrientation() && hideAdInLandscape()) {
            hideAd()
            return
        }
        // The animator is attached as a scroll listener, and destroyAd is what removes it.
        adAnimator = EchoAdAnimator(adView, adapter).also { binding.sectionRecyclerView.addOnScrollListener(it) }
    }

    override fun onAdFailed() {
        adState = AdState.FAILED
        // GONE is the signal setUserVisibleHint checks before requesting another ad.
        binding.adContainer.visibility = View.GONE
    }

}
