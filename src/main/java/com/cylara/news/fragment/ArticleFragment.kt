/*
 * Shows one article page and wires its adapter, ad, recommendations and optional video player to
 * the fragment's view lifecycle. newInstance puts the article into the arguments, and onCreate
 * reads it back and looks up its item module. onViewCreated builds the adapter and then starts
 * three asynchronous loads: recommended stories, the ad and, for video types, the video. Each
 * result reaches the page through a field (adapter or videoLayout) that onDestroyView sets to
 * null, so late results find nothing to update. Video playback follows both the page's visibility
 * in the pager and the fragment's resume and pause.
 */
package com.cylara.news.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.gms.ads.AdSize
import com.cylara.news.R
import com.cylara.news.activity.ArticleDetailActivity
import com.cylara.news.adapter.ArticleDetailAdapter
import com.cylara.news.api.ApiClient
import com.cylara.news.deeplink.UrlFilter
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.Video
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.TrendingHelper
import com.cylara.news.settings.AppSettings
import com.cylara.news.settings.dev.DevSettings
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.NetworkUtils
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcVideoLayout
import com.taboola.android.TaboolaWidget
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One page of the article pager: the article (lead image, body, comments link), its ad, trending
 * stories, sponsored content and recommendations; video articles get a player above it.
 */
class ArticleFragment : NbcFragment(), ArticleDetailAdapter.OnItemClickListener,
    TrendingHelper.OnRecommendedArticleUpdated {

    companion object {
        private const val ARG_ARTICLE = "article"

        /**
         * The article goes into the arguments bundle so that a recreated fragment gets it back;
         * onCreate reads it under ARG_ARTICLE.
         */
        @JvmStatic
        fun newInstance(article: Article): ArticleFragment {
            val fragment = ArticleFragment()
            val args = Bundle()
            args.putParcelable(ARG_ARTICLE, article)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onCreate. hasVideo, loadAd and the click handlers read it, so none of them may run
     * before onCreate.
     */
    private lateinit var article: Article
    /**
     * Null when no module is found. In that case the sponsored check is skipped and the ad unit
     * falls back to an empty string.
     */
    private var itemModule: ItemModule? = null
    private var adapter: ArticleDetailAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var videoContainer: FrameLayout? = null
    private var videoLayout: NbcVideoLayout? = null
    private var nbcAdView: NBCAdView? = null

    /**
     * Null when the host is not an ArticleDetailActivity.
     */
    private val sectionKey: String?
        get() = (activity as? ArticleDetailActivity)?.sectionKey

    /** Articles with a video of their own (video release, live stream, embeds) get the player. */
    private val hasVideo: Boolean
        get() = article.extId.isNotEmpty() && (article.type == ArticleUtils.TYPE_VIDEO_RELEASE
                || article.type == ArticleUtils.TYPE_LIVE_STREAM || article.type == ArticleUtils.TYPE_NBC_LIVE_EMBED
                || article.type == ArticleUtils.TYPE_ARTICLE_IFRAME_IN_LEAD)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments give a default Article, so the lateinit field is always set.
        article = arguments?.getParcelable(ARG_ARTICLE) ?: Article()
        itemModule = global.getItemModuleForArticle(article, sectionKey)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_article, container, false)
        recyclerView = view.findViewById(R.id.article_recycler_view)
        videoContainer = view.findViewById(R.id.video_container)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        // The adapter receives both Taboola widgets; the tags tell them apart.
        val taboolaWidget = TaboolaWidget(context).apply { tag = "taboola widget" }
        val taboolaFeed = TaboolaWidget(context).apply { tag = "taboola feed" }
        val articleAdapter = ArticleDetailAdapter(context, article, itemModule, taboolaWidget, taboolaFeed)
        articleAdapter.setOnItemClickListener(this)
        adapter = articleAdapter

        // Tablets lay the items out in two staggered columns and phones in one.
        recyclerView?.layoutManager = StaggeredGridLayoutManager(
                if (DeviceInfo.isDeviceATablet(context)) 2 else 1, StaggeredGridLayoutManager.VERTICAL)
        recyclerView?.adapter = articleAdapter

        val module = itemModule
        // The sponsored article shows only when the section is sponsored, has at least one sponsor
        // article and the marketing build setting is off. Only the first sponsor article is used.
        if (module != null && module.section.sponsored && module.section.sponsorArticle.isNotEmpty()
                && !DevSettings.isMarketingBuildEnabled) {
            articleAdapter.setSponsoredArticle(module.section.sponsorArticle[0])
        }
        // Results come back through onRecommendedArticleUpdated. onDestroyView releases this
        // listener through removeInterfaceReference.
        TrendingHelper.getRecommendedStories(context, article, this)
        loadAd()
        if (hasVideo) {
            setUpVideo()
        }
    }

    private fun loadAd() {
        val context = context ?: return
        val path = itemModule?.section?.path
        // The ad unit is the section path without its first character, e.g. "/news/local" gives
        // "news/local". A null path or one of length 0 or 1 gives "".
        val adUnit = if (path != null && path.length > 1) path.substring(1) else ""
        val adView = NBCAdView(context)
        nbcAdView = adView
        // The content URL is the share URL, or the title when the share URL is null or empty. The
        // ad is tied to the view lifecycle.
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
                .setAdUnit(adUnit)
                .setContentUrl(if (article.shareURL.isNullOrEmpty()) article.title else article.shareURL)
                .setAdListener(object : NBCAdView.NBCAdListener {
                    override fun onAdLoaded(adView: NBCAdView) {
                        // The ad reaches the page only once it has loaded. After onDestroyView the
                        // adapter is null and the ad is dropped.
                        adapter?.showAd(adView)
                    }

                    override fun onAdFailed() {
                    }
                })
                .setLifeCycleOwner(viewLifecycleOwner)
                .loadAd(itemModule, article)
    }

    private fun setUpVideo() {
        // Null before onCreateView and after onDestroyView, and then no player is built.
        val container = videoContainer ?: return
        val layout = NbcVideoLayout(container.context)
        layout.setArticle(article)
        layout.setItemModule(itemModule)
        layout.setSubSection(sectionKey)
        // Gets null when the host activity does not implement the listener.
        layout.setVideoModeChangeListener(activity as? NbcVideoLayout.OnVideoModeChangeListener)
        container.visibility = View.VISIBLE
        container.addView(layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT))
        layout.setAspectImageViewAspectRatio()
        videoLayout = layout
        // The video loads on its own only with auto play on; otherwise a tap on the player starts
        // it.
        if (AppSettings(container.context).isVideoAutoPlayEnabled) {
            loadVideo()
        } else {
            layout.setOnClickListener {
                // The listener is cleared first, so a second tap cannot start a second request.
                layout.setOnClickListener(null)
                loadVideo()
            }
        }
    }

    private fun loadVideo() {
        val layout = videoLayout ?: return
        layout.showProgress()
        // When offline, the player gets null at once, the same as a failed request.
        if (!NetworkUtils.isNetworkConnected(context)) {
            layout.playVideo(null)
            return
        }
        // The video is requested by the article's extId. The callbacks read videoLayout again, so
        // a response that arrives after onDestroyView is ignored.
        ApiClient.videoApiService.getVideo(article.extId).enqueue(object : Callback<Video> {
            override fun onResponse(call: Call<Video>, response: Response<Video>) {
                if (!response.isSuccessful) {
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
                // An error or an empty body both reach the player as "no video".
                videoLayout?.playVideo(if (response.isSuccessful) response.body() else null)
            }

            override fun onFailure(call: Call<Video>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
                videoLayout?.playVideo(null)
            }
        })
    }

    /**
     * Continues the video after the interstitial ad that covered the page has closed.
     */
    fun playVideo() {
        // The pager also keeps neighbouring pages, so only the page the user sees resumes.
        if (userVisibleHint) {
            videoLayout?.resumeVideo()
        }
    }

    /**
     * Applies a new text size to the article body.
     */
    fun refreshArticleFontSize() {
        adapter?.refreshArticleFontSize()
    }

    /**
     * isAdded drops results that arrive after the fragment has left its activity.
     */
    override fun onRecommendedArticleUpdated(recommendedModule: ItemModule) {
        if (isAdded) {
            adapter?.setSourceItems(recommendedModule)
        }
    }

    override fun onArticleClick(article: Article) {
        // Trending stories are cached under the id of the article they were loaded for.
        Launcher.launchDetailActivityForArticle(nbcActivity, this.article.contentID, article)
    }

    override fun onSponsoredLogoClick() {
        val dialog = NbcDialogFragment()
        val args = Bundle()
        args.putInt(NbcDialogFragment.TYPE, NbcDialogFragment.TYPE_ALERT_WITH_POSITIVE_BUTTON)
        // The title is the promoted_by string formatted with the sponsor name, and the message is
        // the article summary.
        args.putString(NbcDialogFragment.TITLE, String.format(getString(R.string.promoted_by), article.sponsorName))
        args.putString(NbcDialogFragment.MESSAGE, article.summary)
        dialog.arguments = args
        dialog.show(childFragmentManager, dialog.toString())
    }

    override fun onTaboolaArticleClick(url: String) {
        val context = context ?: return
        UrlFilter.filter(context, url, false, null)
    }

    override fun onFacebookCommentsClick(article: Article) {
        // The argument is ignored; this page's own share URL opens in the browser.
        Launcher.launchBrowserActivity(nbcActivity, this.article.shareURL)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // A page swiped away stops playing.
        if (!isVisibleToUser) {
            videoLayout?.pauseVideo()
        }
    }

    override fun onScrollToTop() {
        recyclerView?.smoothScrollToPosition(0)
    }

    override fun onResume() {
        super.onResume()
        adapter?.onResume()
        // A neighbouring page that resumes along with the pager stays paused.
        if (userVisibleHint) {
            videoLayout?.resumeVideo()
        }
    }

    /**
     * Unlike resume, pausing does not check visibility.
     */
    override fun onPause() {
        super.onPause()
        adapter?.onPause()
        videoLayout?.onPause()
        videoLayout?.pauseVideo()
    }

    /**
     * Releases the trending listener and stops the video, then clears every view-bound field so
     * that late callbacks become no-ops.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        TrendingHelper.removeInterfaceReference(article)
        videoLayout?.stopVideo()
        videoLayout = null
        adapter?.onDestroy()
        adapter = null
        nbcAdView = null
        recyclerView = null
        videoContainer = null
    }
}
