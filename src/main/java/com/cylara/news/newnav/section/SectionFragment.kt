/*
 * Base fragment for a swipe-to-refresh list of section items; subclasses supply the adapter and
 * the ad loading. It inflates the layout, wires refresh, retry and item click listeners, and
 * starts in the loading state. adState tracks the ad: loadAdInternal moves it to LOADING before
 * calling loadAd, the ad callbacks set SUCCESS or FAILED, and destroyAd resets it to NONE.
 * Visibility and tablet rotation drive loading, hiding and redisplaying the ad, and the adapter is
 * told about resume, pause and destroy.
 */
package com.cylara.news.newnav.section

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.activity.search.SearchActivity
import com.cylara.news.ads.AdState
import com.cylara.news.databinding.FragmentSectionBinding
import com.cylara.news.newnav.EchoAdAnimator
import com.cylara.news.newnav.EchoAdDisplayer
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.ProgressiveFrameLayout

abstract class SectionFragment : RefreshableFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    SectionAdapter.OnItemClickListener,
    ProgressiveFrameLayout.OnRetryListener,
    AppBarLayout.OnOffsetChangedListener,
    NBCAdView.NBCAdListener {

    protected lateinit var binding: FragmentSectionBinding
    private var nbcAdView: NBCAdView? = null
    /**
     * New loads start from NONE only, both on becoming visible and on rotating to portrait.
     */
    private var adState = AdState.NONE

    /* Lifecycle */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu to add the search item.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_section, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.swipeRefreshLayout.setOnRefreshListener(this)
        binding.swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context!!, R.color.navy_blue))
        binding.progressiveLayout.setOnRetryListener(this)
        binding.progressiveLayout.showLoading()

        // clear any click listener on the toolbar title
        nbcActivity?.toolbar?.setOnTitleClickListener(null)

        // Each read of adapter calls getAdapter() again, so the listener, the RecyclerView and the
        // ad calls share one adapter only if the subclass returns the same instance each time.
        adapter.setOnItemClickListener(this)

        binding.sectionRecyclerView.layoutManager = layoutManager
        binding.sectionRecyclerView.adapter = adapter
    }

    abstract fun getAdapter(): SectionAdapter

    private val adapter: SectionAdapter
        /**
         * Renamed on the JVM because the default getter name would clash with the abstract
         * getAdapter().
         */
        @JvmName("sectionAdapter") get() = getAdapter()

    /**
     * Builds a new LinearLayoutManager on each read; it is read once, in onViewCreated.
     */
    open val layoutManager: RecyclerView.LayoutManager
        get() = LinearLayoutManager(context)

    override fun onResume() {
        super.onResume()
        adapter.onResume(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only tablets react to rotation.
        if (!DeviceInfo.isDeviceATablet(activity)) {
            return;
        }

        // In portrait, an ad never loaded is loaded and a loaded one is handed back to the
        // adapter; LOADING and FAILED are left alone.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if(hideAdInLandscape()) {
                if(adState == AdState.NONE) {
                    loadAdInternal()
                } else if (adState == AdState.SUCCESS) {
                    adapter.displayAd(nbcAdView!!)
                }
            }
        }else{
            if(hideAdInLandscape()) {
                // Keeps adState at SUCCESS so rotating back to portrait redisplays the same ad.
                hideAd()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resets adState to NONE, so a recreated view loads a new ad.
        destroyAd()
        adapter.onDestroy(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Attached and visible: first load if none exists, then resume the adapter; attached but
        // hidden: pause it.
        if (isAdded && userVisibleHint) {
            if(adState == AdState.NONE) {
                loadAdInternal()
            }
            adapter.onResume(this)
        } else if (isAdded) {
            adapter.onPause(this)
        }
    }

    override fun onScrollToTop() {
        binding.sectionRecyclerView.smoothScrollToPosition(0)
    }

    // EchoAd Logic
    fun loadAdInternal() {
        if(!allowsAd()) {
            return
        }

        if (isAdded && userVisibleHint) {
            // Any earlier ad is torn down first, so at most one ad view is held.
            destroyAd()

            if(DeviceInfo.isDeviceInLandscapeOrientation() && hideAdInLandscape()) {
                // adState stays NONE here, so a later rotation to portrait loads the ad.
                return;
            }

            adState = AdState.LOADING
            loadAd()
        }
    }

    open fun hideAdInLandscape(): Boolean {
        // By default the ad is hidden in landscape only inside ArticleDetailActivity.
        return activity is ArticleDetailActivity
    }

    private fun hideAd() {
        // Unlike destroyAd, keeps nbcAdView and adState so the ad can be shown again.
        adapter.removeAd()
        (nbcAdView?.parent as? ViewGroup)?.removeView(nbcAdView)
    }

    abstract fun loadAd();

    // EchoAd callbacks

    override fun onAdLoaded(adView: NBCAdView) {
        adState = AdState.SUCCESS

        val current = DeviceInfo.isDeviceInLandscapeOrientation()

        nbcAdView = adView
        // In landscape where ads are hidden the view is kept but removed; otherwise the adapter,
        // cast to EchoAdDisplayer, gets a scroll listener that animates the ad.
        if (current && hideAdInLandscape()) {
            hideAd()
        } else {
            binding.sectionRecyclerView.addOnScrollListener(EchoAdAnimator(adView, adapter as EchoAdDisplayer))
        }
    }

    override fun onAdFailed() {
        // FAILED blocks further loads until destroyAd resets the state.
        adState = AdState.FAILED
        binding.adContainer.visibility = View.GONE
    }

    private fun destroyAd() {
        adapter.removeAd()
        (nbcAdView?.parent as? ViewGroup)?.removeView(nbcAdView)
        binding.adContainer.removeAllViews()
        nbcAdView = null
        adState =  AdState.NONE
    }

    /* Menu */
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
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /* AppBarLayout Listener */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Bottom padding is the app bar height plus its offset, which is zero or negative; e.g.
        // height 168 and offset -56 give 112, fully expanded gives 168.
        binding.root.setPadding(0, 0, 0, appBarLayout.measuredHeight + verticalOffset)
    }

    companion object {
        private val LOG_TAG = SectionFragment::class.java.simpleName
    }

    open fun allowsAd(): Boolean {
        // Subclasses return false to skip ad loading entirely.
        return true
    }

}
