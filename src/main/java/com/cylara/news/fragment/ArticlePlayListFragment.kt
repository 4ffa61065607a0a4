/*
 * Shows a list of the articles passed in at creation, highlights the current one, and passes taps
 * back to the hosting ArticleDetailActivity so it can change the displayed article. Arguments are
 * read in onCreate, the adapter is wired in onViewCreated, and refreshPlayList keeps the selection
 * and scroll position in step with the host. In landscape, and when isInvestigationSection is
 * false, an ad is loaded into adHolder. The ad listener sets isAdLoaded, which onPageSelected and
 * onConfigurationChanged check before reloading.
 */
package com.cylara.news.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.gms.ads.AdSize
import com.google.android.material.appbar.AppBarLayout
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.adapter.ArticlePlayListAdapter
import com.cylara.news.databinding.ArticlePlayListLayoutBinding
import com.cylara.news.model.Article
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView

class ArticlePlayListFragment : NbcFragment(),AppBarLayout.OnOffsetChangedListener,  NbcRecyclerView.Adapter.OnItemClickListener {
    private lateinit var binding: ArticlePlayListLayoutBinding
    private val articleList: ArrayList<Article> = ArrayList<Article>()
    private var sectionKey: String? = null
    private var playListAdapter: ArticlePlayListAdapter? = null
    /**
     * Set true only when an ad loads while the fragment is added and in landscape, and set false
     * when a load fails in landscape.
     */
    var isAdLoaded = false
    private var nbcAdView: NBCAdView? = null
    private var position = 0

    /**
     * Fallback bottom padding, replaced in onViewCreated when the theme resolves actionBarSize.
     */
    private var actionBarHeight = DeviceInfo.getValuesInPixel(50)

    companion object {
        private const val ARTICLE_LIST = "article_list"
        private const val SECTION_KEY = "sectionKey"
        private const val ARTICLE_POSITION = "position"

        // The position is used directly as an index into articles by loadAd, so it must lie within
        // the list.
        fun newInstance(articles: ArrayList<Article>, position: Int, sectionKey: String?): ArticlePlayListFragment {
            val params = Bundle();
            params.putParcelableArrayList(ARTICLE_LIST, articles);
            params.putInt(ARTICLE_POSITION, position)
            params.putString(SECTION_KEY, sectionKey)
            val fragment = ArticlePlayListFragment().apply {
                arguments = params;
            };
            return fragment;
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if the arguments hold no article list, as happens when the fragment is
            // not built through newInstance.
            articleList.addAll(it.getParcelableArrayList<Article>(ARTICLE_LIST)!!)
            sectionKey = it.getString(SECTION_KEY)
            position = it.getInt(ARTICLE_POSITION,0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(
            inflater, R.layout.article_play_list_layout,
            container, false
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        playListAdapter = ArticlePlayListAdapter()
        playListAdapter?.setSourceItem(articleList)
        playListAdapter?.setOnItemClickListener(this)
        binding.articlePlayList.setSwipeToRefresh(false);
        binding.articlePlayList.setNestedScrollingEnabled(false)
        binding.articlePlayList.layoutManager = LinearLayoutManager(activity)
        binding.articlePlayList.setAdapter(playListAdapter)
        // In this section the ad views stay hidden and the ad loads further down are skipped.
        if(NavigationManager.getInstance().isInvestigationSection()) {
            binding.adTopView.visibility = View.GONE
            binding.adHolder.visibility = View.GONE
        }
        val tv = TypedValue()
        if (activity!!.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        binding.parentLayout.setPaddingRelative(0, 0, 0, actionBarHeight)
        // The adapter now exists, so the selection and scroll take effect; a call before this
        // point only stores the position.
        refreshPlayList(position)

        if(DeviceInfo.isDeviceInLandscapeOrientation() && !isAdLoaded && !NavigationManager.getInstance().isInvestigationSection()) {
            loadAd(binding.adHolder,position)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A reload happens only while no ad is loaded; destroyAd runs first so a leftover ad view
        // is not stacked under a new one.
        if(DeviceInfo.isDeviceInLandscapeOrientation() && !isAdLoaded && !NavigationManager.getInstance().isInvestigationSection()) {
            destroyAd();
            loadAd(binding.adHolder,position)
        }
    }

    private val adListener: NBCAdView.NBCAdListener = object : NBCAdView.NBCAdListener {
        override fun onAdLoaded(adView: NBCAdView) {
            // The isAdded check keeps a late callback from showing the ad views after the fragment
            // has been removed.
            if(isAdded && DeviceInfo.isDeviceInLandscapeOrientation()) {
                binding.adTopView.visibility = View.VISIBLE
                binding.adHolder.visibility = View.VISIBLE
                isAdLoaded = true
            }
        }
        override fun onAdFailed() {
            binding.adTopView.visibility = View.GONE
            binding.adHolder.visibility = View.GONE
            if(DeviceInfo.isDeviceInLandscapeOrientation()) {
                isAdLoaded = false
            }
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (this::binding.isInitialized) {
            // The padding follows the visible part of the app bar, for example 200 px measured
            // with offset -150 gives 50 px.
            binding.parentLayout.setPaddingRelative(0,0,0,appBarLayout.measuredHeight + verticalOffset)
        }
    }

    /**
     * The position is stored even when the adapter is still null, so onViewCreated and later ad
     * loads use it.
     */
    fun refreshPlayList(position: Int) {
        this@ArticlePlayListFragment.position = position
        playListAdapter?.let {
            it.refreshSelection(position)
            (binding.articlePlayList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        }
    }
    fun onPageSelected(position: Int) {
        // The ad is reloaded for the new page only while one is shown, and the stored position is
        // not changed here.
        if(isAdLoaded) {
            destroyAd();
            loadAd(binding.adHolder,position)
        }
    }
    override fun onItemClick(value: Any) {
        (activity as ArticleDetailActivity).setCurrentItem((value as Int))
    }

    @Suppress("SameParameterValue")
    private fun loadAd(adLayout: ViewGroup?, position: Int) {

        val article = articleList[position]
        // An itemModuleId of -2 switches the lookup to the article's contentID; any other value
        // looks up by article and sectionKey.
        val cardTypeInfo = if(article.itemModuleId == -2) {
            global.getItemModulesForArticle(article.contentID)
        }  else {
            global.getItemModuleForArticle(article, sectionKey)
        }
        var sectionPath: String? = cardTypeInfo?.section?.path
        if (sectionPath == null) {
            sectionPath = ""
        }
        var adSite = cardTypeInfo?.type
        if(adSite == null){
            adSite = ""
        }
        // The section path without its leading character takes precedence over the module type name
        if (sectionPath.length > 1) {
            // For example, the path "/sports" gives the ad unit "sports", while a path of "/" is
            // too short and leaves the type in place.
            adSite = sectionPath.substring(1)
        }
        nbcAdView = NBCAdView(requireContext())
        adLayout?.addView(nbcAdView)
        var shareUrl = article.shareURL
        // The article title is used when the share URL is null or empty.
        shareUrl = if (!shareUrl.isNullOrEmpty()) article.shareURL else article.title
        // Landscape requests a medium rectangle and portrait a banner, though the listener shows
        // the views only in landscape.
        nbcAdView!!.setAdSize(if (DeviceInfo.isDeviceInLandscapeOrientation()) AdSize.MEDIUM_RECTANGLE else AdSize.BANNER)
            .setAdUnit(adSite).setContentUrl(shareUrl).setAdListener(adListener)
            .loadAd(cardTypeInfo,article)
    }

    /**
     * Empties adHolder and the ad view's parent, then drops the reference so the next loadAd
     * creates a fresh view.
     */
    private fun destroyAd() {
        if(binding.adHolder.parent != null) {
            binding.adHolder.removeAllViews()
        }
        if (nbcAdView != null) {
            val view = nbcAdView!!.parent
            if (view is ViewGroup) {
                view.removeAllViews()
            }
            nbcAdView = null
        }
    }
}
