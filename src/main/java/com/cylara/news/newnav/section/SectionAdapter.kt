/*
 * Feeds a list of news section rows. Each DataIndex row points into itemModules by module and
 * article index and carries a view type; onCreateHolder maps that type to a holder and
 * onBindHolder fills the holder with data. setSourceItems replaces both lists together.
 * appendLatestStoriesData, showLoadingMore, onLoadMoreError, displayAd and
 * setLiveTvTitleSourceItems change single rows or shared fields and notify only the affected
 * positions. Custom HTML modules get one web view per module id, cached so that holders can borrow
 * it, and these views follow the host lifecycle through the observer callbacks.
 */
package com.cylara.news.newnav.section

import android.content.Context
import android.graphics.Color
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.ads.AdSize
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.databinding.CustomHtmlContainerBinding
import com.cylara.news.databinding.LayoutHeadlineCentricItemModuleBinding
import com.cylara.news.databinding.LayoutLeadArticleWithHeaderBinding
import com.cylara.news.databinding.LayoutPhotoGridCentricItemModuleBinding
import com.cylara.news.databinding.LayoutPhotoListCentricItemModuleBinding
import com.cylara.news.databinding.LayoutSecondaryPhotoArticleListItemBinding
import com.cylara.news.databinding.OlympicCountViewBinding
import com.cylara.news.databinding.SingleStoryLayoutBinding
import com.cylara.news.home.viewholder.CustomHtmlArticleViewHolder
import com.cylara.news.home.viewholder.EchoAdViewHolder
import com.cylara.news.home.viewholder.FeaturePageHeaderViewHolder
import com.cylara.news.home.viewholder.GridPhotoCentricViewHolder
import com.cylara.news.home.viewholder.HeadlineCentricViewHolder
import com.cylara.news.home.viewholder.InvestigativeBrandingViewHolder
import com.cylara.news.home.viewholder.InvestigativeSubmitTipWideButtonViewHolder
import com.cylara.news.home.viewholder.ListPhotoCentricViewHolder
import com.cylara.news.home.viewholder.LiveEmbedViewHolder
import com.cylara.news.home.viewholder.SingleStoryViewHolder
import com.cylara.news.home.viewholder.SponsoredArticleViewHolder
import com.cylara.news.home.viewholder.UpgradeMessageViewHolder
import com.cylara.news.home.viewmodel.PhotoCentricViewModel
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.model.tve.TvSchedule
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.EchoAdDisplayer
import com.cylara.news.newnav.home.HomeActivity
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.NbcWebView
import com.cylara.news.view.ProgressiveFrameLayout
import com.cylara.news.viewmodel.ListArticleViewModel
import java.lang.ref.WeakReference

class SectionAdapter(context: Context) : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>(), DefaultLifecycleObserver,
    EchoAdDisplayer {
    /**
     * One entry per visible row, in display order. Its moduleIndex and articleIndex are positions
     * in itemModules and in that module's items, so the two lists must be replaced together.
     */
    private var dataIndexes = ArrayList<DataIndex>()
    /**
     * Module list that the rows index into; bind code force-unwraps entries, so any row that binds
     * module data must point at a non-null module.
     */
    private var itemModules: MutableList<ItemModule?> = ArrayList()
    /**
     * Navigation type handed to every article holder; SecondaryArticleViewHolder compares it with
     * the selected section type before firing a sponsor pixel.
     */
    private var navigationItemType = 0
    /**
     * Weak so the banner holder found by getSubmitTipTopAndBottomFromBranding is not kept alive by
     * the adapter; it holds whichever banner holder was created last.
     */
    private var investigationButtonViewHolderRef = WeakReference<InvestigativeBrandingViewHolder>(null)
    /**
     * Banner supplied through displayAd and handed to the AD_VIEW holder on bind; null after
     * removeAd.
     */
    private var nbcAdView: NBCAdView? = null
    private var tvSchedule: TvSchedule? = null
    /**
     * Web views for custom HTML modules keyed by module id, so rebinding the same module reuses
     * one loaded view instead of reloading its HTML.
     */
    private val webViewSparseArray = LongSparseArray<NbcWebView>()
    private var onLoadMoreRetryListener: ProgressiveFrameLayout.OnRetryListener? = null
    private var sectionKey: String? = null
    /**
     * Shared by every OlympicCountViewHolder: true means the next updateContent reloads the medal
     * web view, and it is set back to false once that has run.
     */
    private var loadNewOlympicAd = true
    /**
     * Last position bound with the Olympic type, recorded so OlympicCountViewHolder.onResume can
     * ask for that row to be rebound.
     */
    private var olympicMedalCountPosition = -1
    private var onClickListener: OnItemClickListener? = null
    /**
     * Read into LoadMoreViewHolder on bind; showLoadingMore clears it and onLoadMoreError sets it.
     */
    private var isLoadMoreError = false
    private var isAtHome = context is HomeActivity

    init {
        // Web views follow the hosting screen's lifecycle
        if (context is LifecycleOwner) {
            context.lifecycle.addObserver(this)
        }
    }

    /**
     * Returns the adapter position of the first photo, headline or list row whose module has a
     * plain, video-release or link article after its first item. Because && binds tighter than ||,
     * LIST_CENTRIC rows are tested without the moduleIndex check; returns -1 when nothing matches.
     */
    fun getArticleScrollPositionForTest(): Int {
        for ((position, dataIndex) in dataIndexes.withIndex()) {
            if (dataIndex.moduleIndex != -1 && (dataIndex.itemViewType == PHOTO_CENTRIC || dataIndex.itemViewType == HEADLINE_CENTRIC)
                || (dataIndex.itemViewType == LIST_CENTRIC)
            ) {
                val itemModule = itemModules[dataIndex.moduleIndex]
                for (articlePosition in itemModule!!.items.indices) {
                    val article = itemModule.getArticle(articlePosition)
                    when (article.type) {
                        ArticleUtils.TYPE_ARTICLE,
                        ArticleUtils.TYPE_VIDEO_RELEASE,
                        ArticleUtils.TYPE_LINK_ARTICLE,
                        -> {
                            if (articlePosition != 0) {
                                return position
                            }
                        }
                    }
                }
            }
        }
        return -1
    }

    /**
     * Unlike the scroll variant, this returns the article's index inside its module, not the row
     * position, and a video release only counts when it has lead media. Example: a module whose
     * articles are video without media, then a plain article, gives 1.
     */
    fun getArticleClickPositionForTest(): Int {
        for (dataIndex in dataIndexes) {
            if (dataIndex.moduleIndex != -1 && (dataIndex.itemViewType == PHOTO_CENTRIC
                        || dataIndex.itemViewType == HEADLINE_CENTRIC || dataIndex.itemViewType == LIST_CENTRIC)
            ) {
                val itemModule = itemModules[dataIndex.moduleIndex]
                for (articlePosition in itemModule!!.items.indices) {
                    val article = itemModule.getArticle(articlePosition)
                    if (article.type == ArticleUtils.TYPE_ARTICLE || article.type == ArticleUtils.TYPE_LINK_ARTICLE
                        || article.type == ArticleUtils.TYPE_VIDEO_RELEASE && article.leadMedia != null
                    ) {
                        if (articlePosition != 0) {
                            return articlePosition
                        }
                    }
                }
            }
        }
        return -1
    }
    //------ Modules Data ---------------------------------------------------------

    fun setSourceItems(navigationMenuModule: NavigationMenuModule?, dataIndices: ArrayList<DataIndex>, type: Int): Int {
        // A missing module list leaves the current rows untouched and reports 0 rows.
        if (navigationMenuModule?.modules == null) {
            return 0
        }
        dataIndexes.clear()
        dataIndexes.addAll(dataIndices)
        // Cached web views belong to the old modules and are dropped so that addWebView builds
        // fresh ones for the new data.
        webViewSparseArray.clear()
        itemModules.clear()
        itemModules.addAll(navigationMenuModule.modules)
        navigationItemType = type
        notifyDataSetChanged()
        // The caller gets the new row count.
        return dataIndexes.size
    }

    //------ Superclass overrides ---------------------------------------------------------
    override fun onCreateHolder(viewGroup: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        // The view type stored in each DataIndex picks the layout; any type without its own case,
        // SECONDARY_ARTICLE included, falls through to the secondary article layout.
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        val viewHolder: NbcRecyclerView.ViewHolder
        when (viewType) {
            FEATURE_PAGE_HEADER -> {
                val relativeLayout = RelativeLayout(context)
                // Built in code, not inflated, so it is given staggered-grid layout params and the
                // image gets the feature_page_header_image id.
                relativeLayout.layoutParams = StaggeredGridLayoutManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val simpleDraweeView = SimpleDraweeView(context)
                simpleDraweeView.id = R.id.feature_page_header_image
                relativeLayout.addView(simpleDraweeView)
                viewHolder = FeaturePageHeaderViewHolder(relativeLayout)
            }

            PHOTO_CENTRIC -> {
                val binding = LayoutPhotoGridCentricItemModuleBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = GridPhotoCentricViewHolder(binding, onClickListener)
            }

            INVESTIGATIVE_BRAND_BANNER -> {
                val bannerView = layoutInflater.inflate(R.layout.investigation_branding_banner_holder, viewGroup, false)
                val holder = InvestigativeBrandingViewHolder(bannerView)
                // Keeps only the newest banner holder; an older one is forgotten when a new one is
                // created.
                investigationButtonViewHolderRef = WeakReference(holder)
                viewHolder = holder
            }

            SUBMIT_TIP_WIDE_BUTTON -> {
                val bannerView = layoutInflater.inflate(R.layout.invesgative_wide_submit_tip_layout, viewGroup, false)
                viewHolder = InvestigativeSubmitTipWideButtonViewHolder(bannerView)
            }

            OLYMPICS_COUNT_VIEW -> {
                val binding = OlympicCountViewBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = OlympicCountViewHolder(binding)
            }

            LIST_CENTRIC -> {
                val binding = LayoutPhotoListCentricItemModuleBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = ListPhotoCentricViewHolder(binding, onClickListener)
            }

            CUSTOM_HTML_ARTICLE -> {
                val binding = CustomHtmlContainerBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = CustomHtmlArticleViewHolder(binding, onClickListener)
            }

            SPONSORED_ARTICLE -> {
                val sponsoredArticleLayout = layoutInflater.inflate(R.layout.sponsored_article, viewGroup, false)
                viewHolder = SponsoredArticleViewHolder(sponsoredArticleLayout)
            }

            HEADLINE_CENTRIC -> {
                val binding = LayoutHeadlineCentricItemModuleBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = HeadlineCentricViewHolder(binding, onClickListener)
            }

            SINGLE_STORY -> {
                val binding = SingleStoryLayoutBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = SingleStoryViewHolder(binding, onClickListener)
            }

            HOME_SCREEN_TVE_CALL_TO_ACTION -> {
                // The build variant picks between two live TV layouts.
                val liveTvLayoutView = if (NbcNews.isTelemundo()) R.layout.inflate_live_tv_article_tlmd else R.layout.inflate_live_tv_article
                viewHolder = LiveEmbedViewHolder(layoutInflater.inflate(liveTvLayoutView, viewGroup, false))
            }

            UPGRADE_MESSAGE -> {
                val upgradeMessageView = layoutInflater.inflate(R.layout.upgrade_message_layout, viewGroup, false)
                viewHolder = UpgradeMessageViewHolder(upgradeMessageView)
            }

            LEAD_ARTICLE -> {
                val binding = LayoutLeadArticleWithHeaderBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = LeadArticleViewHolder(binding, onClickListener)
            }

            LOAD_MORE -> {
                val progressFrameLayout = layoutInflater.inflate(R.layout.layout_loading_more, viewGroup, false)
                viewHolder = LoadMoreViewHolder(progressFrameLayout, onLoadMoreRetryListener)
            }

            AD_VIEW -> {
                val adView = layoutInflater.inflate(R.layout.view_ad, viewGroup, false)
                viewHolder = EchoAdViewHolder(adView)
            }

            else -> {
                val binding = LayoutSecondaryPhotoArticleListItemBinding.inflate(layoutInflater, viewGroup, false)
                viewHolder = SecondaryArticleViewHolder(binding, onClickListener)
            }
        }
        // Every holder gets updateLayoutType once, at creation, before any bind.
        viewHolder.updateLayoutType()
        return viewHolder
    }

    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        // Remembering this position lets OlympicCountViewHolder.onResume refresh its row later.
        if (getItemViewType(position) == OLYMPICS_COUNT_VIEW) {
            olympicMedalCountPosition = position
        }
        val dataIndex = dataIndexes[position]
        // Types not listed here, such as the banner, submit tip, upgrade and Olympic rows, get no
        // data call and rely only on updateContent below.
        when (getItemViewType(position)) {
            PHOTO_CENTRIC -> (viewHolder as GridPhotoCentricViewHolder).setData(dataIndex, itemModules[dataIndex.moduleIndex]!!, navigationItemType)
            HEADLINE_CENTRIC -> (viewHolder as HeadlineCentricViewHolder).setData(dataIndex, itemModules[dataIndex.moduleIndex]!!, navigationItemType)
            LIST_CENTRIC -> (viewHolder as ListPhotoCentricViewHolder).setData(itemModules[dataIndex.moduleIndex]!!, navigationItemType)
            SECONDARY_ARTICLE -> (viewHolder as SecondaryArticleViewHolder).setData(itemModules[dataIndex.moduleIndex]!!, itemModules[dataIndex.moduleIndex]!!.items[dataIndex.articleIndex]!!, navigationItemType)
            LEAD_ARTICLE -> (viewHolder as LeadArticleViewHolder).setData(itemModules[dataIndex.moduleIndex]!!, itemModules[dataIndex.moduleIndex]!!.items[dataIndex.articleIndex]!!, navigationItemType)
            // Only the first sponsor article of the section is shown.
            SPONSORED_ARTICLE -> (viewHolder as SponsoredArticleViewHolder).setArticle(itemModules[dataIndex.moduleIndex]!!.section.sponsorArticle[0], navigationItemType, sectionKey)
            FEATURE_PAGE_HEADER -> (viewHolder as FeaturePageHeaderViewHolder).setData(itemModules[dataIndex.moduleIndex]!!)
            CUSTOM_HTML_ARTICLE -> {
                val itemModule = itemModules[dataIndex.moduleIndex]!!
                // The module's web view is created or reused before the holder receives the cache
                // that holds it.
                addWebView(itemModule)
                (viewHolder as CustomHtmlArticleViewHolder).setItemModule(webViewSparseArray, itemModule)
            }

            SINGLE_STORY -> (viewHolder as SingleStoryViewHolder).setData(itemModules[dataIndex.moduleIndex]!!)
            HOME_SCREEN_TVE_CALL_TO_ACTION -> (viewHolder as LiveEmbedViewHolder).setTvSchedules(tvSchedule)
            LOAD_MORE -> (viewHolder as LoadMoreViewHolder).setIsLoadMoreError(isLoadMoreError)
            AD_VIEW -> (viewHolder as EchoAdViewHolder).setAdView(nbcAdView)
        }
        // Runs after the type-specific setters, so holders can use the data just given to them.
        viewHolder.updateContent(position)
    }
    // Refreshes the live TV embed item with the given schedule

    fun setLiveTvTitleSourceItems(tvSchedule: TvSchedule?) {
        // A null schedule keeps the previous one and skips the refresh.
        if (tvSchedule == null) {
            return
        }
        this.tvSchedule = tvSchedule
        // Only the first live TV row is refreshed.
        val index = dataIndexes.indexOfFirst { it.itemViewType == HOME_SCREEN_TVE_CALL_TO_ACTION }
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    override fun onViewDetachedFromWindow(holder: NbcRecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if (holder is CustomHtmlArticleViewHolder) {
            // The cached web view outlives the holder's container; it is taken out here so it can
            // be placed in whichever container binds that module next.
            val parent = holder.webView?.parent
            if (parent is LinearLayout) {
                // Detach the shared web view from its container
                parent.removeView(holder.webView as View)
            }
        }
    }

    override fun onViewAttachedToWindow(holder: NbcRecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is CustomHtmlArticleViewHolder) {
            // The holder is reattached without a bind, so updateContent is run again for its
            // current position, because detaching removed the web view from its layout.
            holder.updateContent(holder.getAdapterPosition())
        }
    }

    override fun getItemCount() = dataIndexes.size
    override fun getItemViewType(position: Int) = dataIndexes[position].itemViewType

    override fun onResume(owner: LifecycleOwner) {
        // Forwards the host's resume to every cached web view.
        for (i in 0 until webViewSparseArray.size()) {
            webViewSparseArray.valueAt(i).onResume()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        for (i in 0 until webViewSparseArray.size()) {
            webViewSparseArray.valueAt(i).onPause()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Destroys every cached web view when the host is destroyed; the cache itself is not
        // cleared here.
        for (i in 0 until webViewSparseArray.size()) {
            webViewSparseArray.valueAt(i).destroy()
        }
    }

    private fun addWebView(itemModule: ItemModule) {
        // One web view per module id; a second call for the same module returns at once.
        val moduleId = itemModule.moduleID.toLong()
        if (webViewSparseArray[moduleId] != null) {
            return
        }
        val nbcWebView = NbcWebView(context)
        nbcWebView.setBackgroundColor(Color.WHITE)
        val settings = nbcWebView.settings
        // JavaScript is enabled because the module body is arbitrary HTML from the feed.
        settings.javaScriptEnabled = true
        nbcWebView.isBrowserActivity(false)
        // Only the first article's body of the module is rendered, wrapped by
        // getMarginLessHtmlString.
        nbcWebView.loadDataWithBaseURL(
            "http://",
            getMarginLessHtmlString(itemModule.getArticle(0).contentBody),
            "text/html",
            "UTF-8",
            null
        )
        webViewSparseArray.put(moduleId, nbcWebView)
    }

    // prevents extra whitespace from being displayed around WebViews
    private fun getMarginLessHtmlString(html: String): String {
        // The article HTML is inserted as is, without escaping, between fixed body tags; the
        // viewport also locks scaling at 1.0.
        return "<html> \n" +
                "    <head>\n" +
                "    <meta name=\"viewport\" content=\"width= device-width, initial-scale= 1.0," +
                "maximum-scale= 1.0, minimum-scale= 1.0, user-scalable= no\" />" +
                "    <style type=\"text/css\">\n" +
                "        body {" +
                "            background-color: #ffffff;" +
                "            font-family: sans-serif; font-style: normal; padding: 0px; margin: 0px;" +
                "        }\n" +
                "    </style>\n" +
                "    </head>\n" +
                "<body>" + html + "</body>\n" +
                "</html>"
    }

    /* Fetches the top and bottom of the submit tip button for the investigative brand banner
       if it exists.
     */
    fun getSubmitTipTopAndBottomFromBranding(topAndBottom: IntArray) {
        // Skipped in landscape unless the build's entry point is bayarea
        if (!DeviceInfo.isDeviceInLandscapeOrientation() || "telemundochicago" == "bayarea") {
            // The array is reused for output. getLocationInWindow writes x and y; then y becomes
            // the top and y plus height becomes the bottom. Example: y 300 and height 120 give
            // [300, 420]. A null reference leaves the array untouched.
            val viewHolder = investigationButtonViewHolderRef.get()
            if (viewHolder != null) {
                viewHolder.itemView.getLocationInWindow(topAndBottom)
                topAndBottom[0] = topAndBottom[1]
                topAndBottom[1] += viewHolder.itemView.height
            }
        }
    }

    override fun displayAd(bannerAd: NBCAdView) {
        // A banner is only kept when the current rows contain an ad slot.
        if (adPosition != -1) {
            nbcAdView = bannerAd
            notifyItemChanged(adPosition)
        }
    }

    override fun removeAd() {
        nbcAdView = null
        // Rebinding hands the holder a null banner.
        notifyItemChanged(adPosition)
    }

    /**
     * Position of the first AD_VIEW row, or -1; recomputed by a scan on each read, because rows
     * can be inserted or removed.
     */
    private val adPosition: Int
        get() {
            for ((i, index) in dataIndexes.withIndex()) {
                if (index.itemViewType == AD_VIEW) {
                    return i
                }
            }
            return -1
        }

    @Deprecated("")
    fun setSectionKey(key: String) {
        // Passed to SponsoredArticleViewHolder when sponsored rows are bound.
        sectionKey = key
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        // Read when holders are created, so it must be set before the first rows are laid out.
        onClickListener = onItemClickListener
    }

    fun setLoadMoreRetryListener(loadMoreRetryListener: ProgressiveFrameLayout.OnRetryListener) {
        // Like the click listener, this is only captured by LOAD_MORE holders created after it is
        // set.
        onLoadMoreRetryListener = loadMoreRetryListener
    }

    fun appendLatestStoriesData(navigationMenuModule: NavigationMenuModule?) {
        // Only the first module of the response is used; an empty module list appends nothing.
        val latestModule = navigationMenuModule?.modules?.firstOrNull() ?: return
        // A response with null items is ignored, as is an empty adapter below.
        val latestArticles = latestModule.items ?: return
        val lastIndex = dataIndexes.size
        val module: ItemModule? = itemModules.lastOrNull()
        if (module == null) {
            return
        }
        // New rows continue the last module's article numbering. Example: 5 existing items and 3
        // new ones add rows with articleIndex 5, 6 and 7, all pointing at the last module.
        var articleIndex = module.items.size
        repeat(latestArticles.size) {
            dataIndexes.add(DataIndex(itemModules.lastIndex, SECONDARY_ARTICLE, articleIndex++))
        }
        // The articles are appended to the module after the rows are built, so each new
        // articleIndex now resolves to its article.
        module.items?.addAll(latestArticles)
        // Rows are inserted at the old end of the list.
        notifyItemRangeInserted(lastIndex, latestArticles.size)
    }

    fun showLoadingMore(isLoading: Boolean) {
        // Each call starts from a non-error state, so a retry shows the spinner again.
        isLoadMoreError = false
        val loadModuleIndex = dataIndexes.indexOfFirst { it.itemViewType == LOAD_MORE }
        if (loadModuleIndex != -1) {
            // Any existing spinner row is removed first, so at most one remains, and it is always
            // the last row when loading.
            dataIndexes.removeAt(loadModuleIndex)
            notifyItemRemoved(loadModuleIndex)
        }
        if (isLoading) {
            dataIndexes.add(DataIndex(-1, LOAD_MORE))
            notifyItemInserted(dataIndexes.lastIndex)
        }
    }

    fun onLoadMoreError() {
        isLoadMoreError = true
        val loadIndex = dataIndexes.indexOfLast { it.itemViewType == LOAD_MORE }
        if (loadIndex != -1) {
            // Only rebinding is needed; onBindHolder copies the error flag into the holder.
            notifyItemChanged(loadIndex)
        }
    }

    //------ Non-articles view holders ---------------------------------------------------------
    inner class OlympicCountViewHolder(private val binding: OlympicCountViewBinding) :
        NbcRecyclerView.ViewHolder(binding) {
        /**
         * Created once per holder and never replaced, so later reloads keep the first ad.
         */
        private var nbcAdView: NBCAdView? = null

        init {
            binding.olympicWebView.setBackgroundColor(Color.WHITE)
        }

        override fun updateContent(position: Int) {
            // After one load the adapter-wide flag makes further binds skip work until onResume
            // sets it again.
            if (!loadNewOlympicAd) {
                return
            }
            val index = dataIndexes[position]
            val itemModule = itemModules[index.moduleIndex]
            val article = itemModule!!.getArticle(0)
            binding.title.text = itemModule.title
            binding.olympicWebView.loadDataWithBaseURL(null, article.contentBody, "text/html", "UTF-8", null)
            if (nbcAdView == null) {
                val path = itemModule.section.path
                // Derives the ad unit by dropping the leading character of the section path.
                // Example: "/news/world" gives "news/world", while a null or one-character path
                // gives an empty string.
                val adUnit = if ((path?.length ?: 0) > 1) path!!.substring(1) else ""
                nbcAdView = NBCAdView(itemView.context)
                nbcAdView!!
                    .setAdSize(AdSize.MEDIUM_RECTANGLE)
                    .setAdUnit(adUnit)
                    .setContentUrl(path)
                    .loadAd(itemModule, article)
            }
            loadNewOlympicAd = false
        }

        fun onPause() {
            binding.olympicWebView.onPause()
        }

        /**
         * Reloads the Olympic content only once an ad exists, by re-arming the shared flag and
         * rebinding the remembered position.
         */
        fun onResume() {
            if (nbcAdView != null) {
                loadNewOlympicAd = true
                notifyItemChanged(olympicMedalCountPosition)
            }
            binding.olympicWebView.onResume()
        }
    }

    class LoadMoreViewHolder(itemView: View, private val retryListener: ProgressiveFrameLayout.OnRetryListener?) :
        NbcRecyclerView.ViewHolder(itemView) {

        private var isLoadMoreError = false
        /**
         * The load_more layout's root must be a ProgressiveFrameLayout or this cast fails.
         */
        private val progressiveFrameLayout: ProgressiveFrameLayout = itemView as ProgressiveFrameLayout

        fun setIsLoadMoreError(isLoadMoreError: Boolean) {
            this.isLoadMoreError = isLoadMoreError
        }

        override fun updateContent(position: Int) {
            super.updateContent(position)
            // The retry listener is attached only in the error state, and the error is shown with
            // an empty message.
            if (isLoadMoreError) {
                if (retryListener != null) {
                    progressiveFrameLayout.setOnRetryListener(retryListener)
                }
                progressiveFrameLayout.showErrorMessage("")
            } else {
                progressiveFrameLayout.showLoading()
            }
        }
    }

    //------ Articles View Holders ---------------------------------------------------------
    class SecondaryArticleViewHolder(viewDataBinding: ViewDataBinding,
                                     private val onItemClickListener: OnItemClickListener?) : NbcRecyclerView.ViewHolder(viewDataBinding),
        View.OnClickListener {
        private var itemModule: ItemModule? = null
        private var article: Article? = null
        private val articleViewModel = ListArticleViewModel()
        private val binding = viewDataBinding as LayoutSecondaryPhotoArticleListItemBinding

        fun setData(itemModule: ItemModule, article: Article, navigationItemType: Int) {
            this.itemModule = itemModule
            this.article = article
            articleViewModel.setData(article, navigationItemType)
            binding.viewModel = articleViewModel
            // Sponsored articles fire their tracking pixel only in the selected section
            if (article.sponsored && NavigationManager.getInstance().selectedSectionType == navigationItemType) {
                ArticleUtils.fireDartPixel(article)
            }
        }

        override fun onClick(v: View) {
            // Clicks on a holder that is no longer bound to a position are ignored.
            if (adapterPosition == -1) {
                return
            }
            onItemClickListener?.onItemClick(itemModule, article)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    class LeadArticleViewHolder(private val binding: LayoutLeadArticleWithHeaderBinding,
                                private val onItemClickListener: OnItemClickListener?) : NbcRecyclerView.ViewHolder(binding),
        View.OnClickListener {
        private val viewModel = PhotoCentricViewModel(binding.root.context)
        private var itemModule: ItemModule? = null
        private var article: Article? = null

        fun setData(itemModule: ItemModule, article: Article, navigationItemType: Int) {
            this.itemModule = itemModule
            this.article = article
            viewModel.setNeedToShowHeader(false)
            // The header always shows the module's first article, but clicks report the article
            // passed in.
            viewModel.setHeadlineArticle(itemModule, itemModule.getArticle(0))
            viewModel.setNavigationType(navigationItemType)
            binding.viewModel = viewModel
        }

        override fun onClick(v: View) {
            if (adapterPosition == -1) {
                return
            }
            onItemClickListener?.onItemClick(itemModule, article)
        }

        init {
            // Only the lead article container is clickable, not the whole item.
            binding.leadArticle.container.setOnClickListener(this)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(itemModule: ItemModule?, article: Article?)
    }

    /**
     * moduleIndex is -1 for rows with no module, such as LOAD_MORE; articleIndex is only read for
     * secondary and lead article rows.
     */
    class DataIndex(val moduleIndex: Int, val itemViewType: Int, val articleIndex: Int = 0)
    /**
     * View type ids stored in DataIndex.itemViewType and matched by onCreateHolder and
     * onBindHolder.
     */
    companion object {
        const val SPONSORED_ARTICLE = 100
        const val AD_VIEW = 101
        const val SUBMIT_TIP_WIDE_BUTTON = 102
        const val INVESTIGATIVE_BRAND_BANNER = 103
        const val FEATURE_PAGE_HEADER = 104
        const val CUSTOM_HTML_ARTICLE = 105
        const val OLYMPICS_COUNT_VIEW = 106
        const val HOME_SCREEN_TVE_CALL_TO_ACTION = 107
        const val UPGRADE_MESSAGE = 108
        const val SINGLE_STORY = 109
        const val PHOTO_CENTRIC = 110
        const val HEADLINE_CENTRIC = 111
        const val LIST_CENTRIC = 112
        const val LEAD_ARTICLE = 113
        const val SECONDARY_ARTICLE = 114
        const val LOAD_MORE = 115
        const val MAX_LIST_CENTRIC_MODULES = 2
    }
}
