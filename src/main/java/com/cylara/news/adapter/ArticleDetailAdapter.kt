/*
 * Builds the scrolling article-detail screen as a RecyclerView adapter. Its rows come from an
 * ordered list of DataIndex entries, each pairing a view type with an optional index into the
 * trending module. The constructor sets up the fixed rows. Later calls add a video carousel,
 * trending stories and a sponsored article, and keep the stored web-content and ad positions in
 * step. onCreateHolder picks a holder class for each view type, and binding is left to each
 * holder's updateContent, which reads shared adapter state such as the lead article, trending
 * module, current video and ad view. The host activity drives lifecycle and font changes through
 * onPause, onResume, onDestroy and refreshArticleFontSize, which reach the web view only while its
 * row is laid out.
 */
package com.cylara.news.adapter

import android.content.Context
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.AnalyticsUtils
import com.cylara.news.deeplink.DeepLinkingHelper
import com.cylara.news.enums.PushFailureType
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.PushResult
import com.cylara.news.model.RecommendedVideo
import com.cylara.news.model.manifest.Manifest
import com.cylara.news.other.Launcher
import com.cylara.news.settings.AppSettings
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.StringUtils
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.ReadMoreTextView
import com.cylara.news.view.TextSizeChooserView
import com.cylara.news.view.VideoCarouselView
import com.taboola.android.TaboolaWidget
import com.taboola.android.listeners.TaboolaEventListener
import java.util.Locale

/**
 * Takes two separate Taboola widget instances, one for the recommended widget row and one for the
 * recommended feed row. Each instance is moved into whichever holder is created for its row. The
 * adapter also acts as the deep-link listener and forwards both results to the hosting activity.
 */
class ArticleDetailAdapter(
    context: Context,
    leadArticle: Article,
    itemModule: ItemModule?,
    private val taboolaWidget: TaboolaWidget,
    private val taboolaFeed: TaboolaWidget
) : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>(), DeepLinkingHelper.Listener {

    /**
     * Read for the current text zoom level each time a title size or web view zoom is needed, so a
     * changed setting shows up on the next refresh or bind.
     */
    private val settings: AppSettings = AppSettings(context)
    /**
     * Row model: the index in this list is the adapter position. init sets up the fixed rows.
     * setSourceItems, setSponsoredArticle, addVideoCarousalView and updateAdView insert or remove
     * entries, and each change is followed by the matching notify call so the RecyclerView stays
     * in step with the list.
     */
    private val dataIndexes: ArrayList<DataIndex>
    /**
     * True when the lead article is a video release with no lead media. It is computed once in
     * init, so the !! reads in the carousel holder always find a value.
     */
    private val isFirstArticleMVP: Boolean?

    private var recyclerView: RecyclerView? = null
    /**
     * Keeps the trending-scroll analytics action to at most one per adapter instance.
     */
    private var isTrendingOmnitureSend: Boolean = false
    /**
     * Set from outside the adapter. onViewAttachedToWindow consumes it, sending one paid Taboola
     * scroll action each time it has been set to true.
     */
    internal var isWebViewLoaded: Boolean = false

    internal val leadArticle: Article
    private var trendingModule: ItemModule? = null
    /**
     * Subsection name derived from the item module's section path, or an empty string when there
     * is no module or no section.
     */
    internal val sectionPath: String

    /**
     * Adapter position of the web content row. It is 1 after init and becomes 2 once
     * addVideoCarousalView places the carousel at position 1.
     */
    private var webContentPosition: Int = 0
    /**
     * Position of the ad row: 2 without comments and 3 with them, plus one after the carousel is
     * inserted. Trending and sponsored rows are added after it, so they never move it.
     */
    private var adPosition: Int = 0
    /**
     * Ad supplied by showAd and attached by EchoAdViewHolder on bind. While it is null, the ad row
     * is emptied on every bind.
     */
    private var nbcAdView: NBCAdView? = null

    /**
     * Read by SponsoredArticleViewHolder each time its row is bound, so a newer article set here
     * appears on the next rebind.
     */
    private var sponsoredArticle: Article? = null
    /**
     * Feeds the carousel's RecommendedVideoAdapter. addVideoCarousalView must store it before a
     * RecommendedVideosViewHolder is created, because the holder reads it with !!.
     */
    private var videosList: ArrayList<RecommendedVideo>? = null
    /**
     * Video shown by the carousel row, and its index in the carousel. refreshCarouselView sets
     * both, and the holder reads them when its row is rebound.
     */
    private var currentVideo: Article? = null
    private var currentVideoPosition: Int = 0

    /**
     * Handed to the carousel's inner adapter when the carousel holder is created. A listener set
     * after that row exists does not reach the inner adapter.
     */
    private var onVideoItemClickListener: RecommendedVideoAdapter.OnRecommendedVideoItemClick? = null
    /**
     * Read at click time by several holders and by the sponsor script bridge. Every call site
     * checks it for null, so taps made before a listener is set are ignored.
     */
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Maps the stored zoom level to a title size in sp. The small, medium and large zoom sizes
     * give 15, 20 and 25; any other level gives 0.
     */
    private val titleTextSize: Int
        get() {
            val size = settings.textZoomLevel
            return if (size == TextSizeChooserView.TextSize.SMALL.size) {
                15
            } else if (size == TextSizeChooserView.TextSize.MEDIUM.size) {
                20
            } else if (size == TextSizeChooserView.TextSize.LARGE.size) {
                25
            } else {
                0
            }
        }

    /**
     * Row order built here: lead image, web content, comments (only when comments are on), ad,
     * recommended widget, recommended feed. webContentPosition and adPosition are read from the
     * list size just before their rows are added. With comments on they are 1 and 3; with comments
     * off they are 1 and 2.
     */
    init {
        this.leadArticle = leadArticle
        isFirstArticleMVP = this.leadArticle.leadMedia == null && this.leadArticle.type == ArticleUtils.TYPE_VIDEO_RELEASE
        sectionPath = if (itemModule?.section != null) AnalyticsUtils.getSubSectionName(itemModule.section.path) else ""

        dataIndexes = ArrayList()
        dataIndexes.add(DataIndex(-1, ARTICLE_LEAD_IMAGE))
        webContentPosition = dataIndexes.size
        dataIndexes.add(DataIndex(-1, ARTICLE_CONTENT))
        if (!this.leadArticle.commentOff) {
            dataIndexes.add(DataIndex(-1, COMMENTS))
        }
        adPosition = dataIndexes.size
        dataIndexes.add(DataIndex(-1, AD_VIEW))
        dataIndexes.add(DataIndex(-1, RECOMMENDED_WIDGET_MODULE))
        dataIndexes.add(DataIndex(-1, RECOMMENDED_FEED_MODULE))
    }

    /**
     * Keeps the attached RecyclerView so that position-based lookups can find live holders.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * After detach the lookups in the refresh and lifecycle methods see null and do nothing.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Maps each view type id from the companion object to its layout and holder. A type with no
     * branch leaves holder null, and the !! below then throws, so every type placed in dataIndexes
     * needs a branch here.
     */
    override fun onCreateHolder(viewGroup: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val view: View
        var holder: NbcRecyclerView.ViewHolder? = null
        val inflater = LayoutInflater.from(viewGroup.context)
        when (viewType) {
            ARTICLE_LEAD_IMAGE -> {
                view = inflater.inflate(R.layout.article_lead_image, viewGroup, false)
                holder = LeadImageViewHolder(view)
            }

            ARTICLE_CONTENT -> {
                view = inflater.inflate(R.layout.article_detail_lead_header_view, viewGroup, false)
                holder = LeadContentViewHolder(view)
            }

            COMMENTS -> {
                view = inflater.inflate(R.layout.layout_comments_link, viewGroup, false)
                val drawable = ContextCompat.getDrawable(context, R.drawable.comment_arrow)
                // mutate() gives this row its own drawable state, so tinting the arrow blue does
                // not change other views that use the same drawable resource.
                drawable!!.mutate().setColorFilter(ContextCompat.getColor(context, R.color.blue), PorterDuff.Mode.SRC_ATOP)
                val titleTextView = view.findViewById<View>(R.id.headline) as TextView
                // Places the tinted arrow at the end of the comments headline.
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
                holder = GroupHeaderViewHolder(view)
            }

            AD_VIEW -> {
                view = inflater.inflate(R.layout.view_ad, viewGroup, false)
                holder = EchoAdViewHolder(view)
            }

            RECOMMENDED_WIDGET_MODULE -> {
                val recommendedModuleView = LayoutInflater.from(context).inflate(R.layout.layout_taboola_item, viewGroup, false) as LinearLayout
                // Each Taboola widget is a single view reused every time its row's holder is
                // created. A view can have only one parent, so the widget is removed from any
                // earlier row before it is added to the new one.
                if (taboolaWidget.parent != null) {
                    (taboolaWidget.parent as ViewGroup).removeView(taboolaWidget)
                }
                // Appended after the layout's existing children. RecommendedModuleViewHolder reads
                // it back as child index 1.
                recommendedModuleView.addView(taboolaWidget)
                holder = RecommendedModuleViewHolder(recommendedModuleView)
            }

            TRENDING_HEADER -> {
                val trendingHeader = inflater.inflate(R.layout.trending_header_textview, viewGroup, false)
                holder = GroupHeaderViewHolder(trendingHeader)
            }

            TRENDING_ARTICLE -> {
                view = inflater.inflate(R.layout.trending_article, viewGroup, false)
                holder = TrendingArticleViewHolder(view)
            }

            RECOMMENDED_VIDEO -> {
                view = inflater.inflate(R.layout.recommended_video_view, viewGroup, false)
                holder = RecommendedVideosViewHolder(view)
            }

            SPONSORED_ARTICLE -> {
                view = inflater.inflate(R.layout.sponsored_article, viewGroup, false)
                holder = SponsoredArticleViewHolder(view)
            }

            RECOMMENDED_FEED_MODULE -> {
                val recommendedFeedModuleView = LayoutInflater.from(context).inflate(R.layout.layout_taboola_item, viewGroup, false) as LinearLayout
                // Same re-parenting as the widget row, applied to the feed instance.
                if (taboolaFeed.parent != null) {
                    (taboolaFeed.parent as ViewGroup).removeView(taboolaFeed)
                }
                recommendedFeedModuleView.addView(taboolaFeed)
                holder = RecommendedModuleViewHolder(recommendedFeedModuleView)
            }
        }

        // Lets each holder mark itself as full width in a staggered grid before it is first bound.
        holder!!.updateLayoutType()
        return holder
    }

    /**
     * Finds the carousel row by its type, not by a fixed index. Returns null when there is no
     * carousel entry, no attached RecyclerView, or no holder currently at that position.
     */
    fun getRecommendedVideosViewHolder(): RecommendedVideosViewHolder? {
        val position = dataIndexes.indexOfFirst { it.itemViewType == RECOMMENDED_VIDEO }

        return if (position == -1) {
            null
        } else recyclerView?.findViewHolderForAdapterPosition(position) as? RecommendedVideosViewHolder
    }

    /**
     * Binding is left to the holder, which reads adapter state for the given position.
     */
    override fun onBindHolder(viewHolder: NbcRecyclerView.ViewHolder, position: Int) {
        viewHolder.updateContent(position)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    fun setOnVideoItemClickListener(listener: RecommendedVideoAdapter.OnRecommendedVideoItemClick) {
        this.onVideoItemClickListener = listener
    }

    // Inserts the trending header and articles right after the recommended widget module.
    fun setSourceItems(module: ItemModule?): Int {
        // Returns how many rows were inserted: the header plus one per article, or 0 when module
        // is null or has no articles. trendingModule is replaced whenever module is non-null, even
        // when nothing is inserted. The counter i numbers the trending rows 0 to n-1, and
        // TrendingArticleViewHolder uses that number to look up each article.
        var i = 0

        // Searches backwards from the end for the widget row. previous() followed by nextIndex()
        // gives that entry's own index. If there is no widget row, index stays -1 and the rows are
        // inserted at position 0.
        val iterator = dataIndexes.listIterator(dataIndexes.size)
        var index = -1
        while (iterator.hasPrevious()) {
            val data = iterator.previous()
            if (data.itemViewType == RECOMMENDED_WIDGET_MODULE) {
                index = iterator.nextIndex()
                break
            }
        }
        // Example with comments on: the widget sits at 4, so insertAt is 5. A module with 3
        // articles adds the header and the three articles at positions 5 to 8, the feed moves from
        // 5 to 9, and the method returns 4.
        val insertAt = index + 1

        val tempIndexes = ArrayList<DataIndex>()
        if (null != module) {
            trendingModule = module
            if (trendingModule!!.hasArticles()) {
                tempIndexes.add(DataIndex(-1, TRENDING_HEADER))
                for (article in trendingModule!!.items) {
                    // Resets this flag on every trending article as it is queued.
                    article.isDartPixelFire = false
                    tempIndexes.add(DataIndex(i++, TRENDING_ARTICLE))
                }

                // The block is inserted at once and announced with a single range notification of
                // the same size.
                dataIndexes.addAll(insertAt, tempIndexes)
                notifyItemRangeInserted(insertAt, tempIndexes.size)
            }
        }
        return tempIndexes.size
    }

    override fun getItemCount(): Int {
        return dataIndexes.size
    }

    override fun getItemViewType(position: Int): Int {
        return dataIndexes[position].itemViewType
    }

    /**
     * For a video release without lead media the web view is never loaded, so only the carousel
     * title is resized. That row is found one above the web content: after addVideoCarousalView,
     * webContentPosition 2 minus 1 is the carousel at 1. In all other cases the visible web view's
     * zoom is set directly. Nothing changes when the target row is not laid out.
     */
    fun refreshArticleFontSize() {
        if (leadArticle.leadMedia == null && leadArticle.type == ArticleUtils.TYPE_VIDEO_RELEASE) {
            val videoDetailsViewHolder = recyclerView?.findViewHolderForLayoutPosition(webContentPosition - 1)
            if (videoDetailsViewHolder is RecommendedVideosViewHolder) {
                videoDetailsViewHolder.videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize.toFloat())
            }
        } else {
            val holder = recyclerView?.findViewHolderForLayoutPosition(webContentPosition)

            if (holder is LeadContentViewHolder) {
                // Zoom is set directly on the web view here. LeadContentViewHolder.updateContent
                // then finds the same value as the setting, so a later rebind does not reload the
                // page.
                holder.webView.settings.setTextZoom(settings.textZoomLevel)
            }
        }
    }

    /**
     * Pause, resume and destroy reach the web view only when its row is laid out at the time of
     * the call. A holder that has been scrolled away and recycled is not reached.
     */
    fun onPause() {
        val holder = recyclerView?.findViewHolderForLayoutPosition(webContentPosition)
        if (holder is LeadContentViewHolder) {
            holder.webView.onPause()
        }
    }

    fun onResume() {
        val holder = recyclerView?.findViewHolderForLayoutPosition(webContentPosition)
        if (holder is LeadContentViewHolder) {
            holder.webView.onResume()
        }
    }

    fun onDestroy() {
        val holder = recyclerView?.findViewHolderForLayoutPosition(webContentPosition)
        if (holder is LeadContentViewHolder) {
            holder.webView.destroy()
        }
    }

    /**
     * Stores the ad and rebinds the ad row, so EchoAdViewHolder attaches the ad on that bind.
     */
    fun showAd(adView: NBCAdView) {
        if (adPosition != -1) {
            this.nbcAdView = adView
            notifyItemChanged(adPosition)
        }
    }

    /**
     * Inserts the sponsored row directly before the last recommended-feed row, found by the same
     * backward search as in setSourceItems. Example: with the feed at 9, the sponsored row takes
     * position 9 and the feed moves to 10.
     */
    fun setSponsoredArticle(article: Article) {
        sponsoredArticle = article

        val iterator = dataIndexes.listIterator(dataIndexes.size)
        var index = -1
        while (iterator.hasPrevious()) {
            val data = iterator.previous()
            if (data.itemViewType == RECOMMENDED_FEED_MODULE) {
                index = iterator.nextIndex()
                break
            }
        }

        dataIndexes.add(index, DataIndex(-1, SPONSORED_ARTICLE))
        notifyItemInserted(index)
    }

    /**
     * Records the video and its carousel index, then rebinds the row at
     * RECOMMENDED_MODULE_POSITION. When that row is the carousel, its updateContent rebuilds the
     * description and scrolls the carousel to the index.
     */
    fun refreshCarouselView(article: Article, position: Int) {
        currentVideoPosition = position
        currentVideo = article
        notifyItemChanged(RECOMMENDED_MODULE_POSITION)
    }

    /**
     * Acts only on tablets and only while adPosition lies inside the list. In landscape the entry
     * at adPosition is removed if it is an ad; otherwise a new ad entry is inserted at adPosition.
     * Neither branch changes adPosition, because the removal and the insertion both happen at that
     * same index.
     */
    fun updateAdView() {
        if (DeviceInfo.isDeviceATablet(context) && adPosition != -1 && adPosition < dataIndexes.size) {
            if (DeviceInfo.isDeviceInLandscapeOrientation()) {
                if (dataIndexes[adPosition].itemViewType == AD_VIEW) {
                    dataIndexes.removeAt(adPosition)
                    notifyItemRemoved(adPosition)
                }
            } else {
                dataIndexes.add(adPosition, DataIndex(-1, AD_VIEW))
                notifyItemInserted(adPosition)
            }
        }
    }

    /**
     * Adds the carousel once, at position 1 directly after the lead image. This happens only for
     * video-release lead articles with a non-empty list; the type check at position 1 stops a
     * second insert. Every row from position 1 down moves by one, so webContentPosition and
     * adPosition are both increased, for example from 1 and 3 to 2 and 4.
     */
    fun addVideoCarousalView(itemList: ArrayList<RecommendedVideo>?) {
        if (!itemList.isNullOrEmpty() && !dataIndexes.isNullOrEmpty() && leadArticle.type == ArticleUtils.TYPE_VIDEO_RELEASE) {
            if (dataIndexes[RECOMMENDED_MODULE_POSITION].itemViewType != RECOMMENDED_VIDEO) {
                this.videosList = itemList
                dataIndexes.add(RECOMMENDED_MODULE_POSITION, DataIndex(-1, RECOMMENDED_VIDEO))
                webContentPosition += 1
                adPosition += 1
                notifyItemInserted(RECOMMENDED_MODULE_POSITION)
            }
        }
    }

    /**
     * Both deep-link callbacks forward to the host activity. context must be an NbcActivity, or
     * the cast throws ClassCastException.
     */
    override fun onSuccess(pushResult: PushResult) {
        (context as NbcActivity).onSuccess(pushResult)
    }

    override fun onFailure(type: PushFailureType, contentId: String?) {
        (context as NbcActivity).onFailure(type, contentId)
    }

    /**
     * Serves both the comments link row and the trending header row, telling them apart by the
     * current item view type.
     */
    private inner class GroupHeaderViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val headlineTextView: TextView = itemView.findViewById(R.id.headline)

        init {
            headlineTextView.setOnClickListener(this)
            // Both the headline and the whole row send taps to onClick, but only a headline tap on
            // the comments row does anything.
            itemView.setOnClickListener(this)
        }

        override fun updateContent(position: Int) {
            if (getItemViewType() == TRENDING_HEADER) {
                // Upper-cased with the device's default locale. A missing module or title sets the
                // text to null, which shows an empty headline.
                headlineTextView.text = trendingModule?.title?.toUpperCase(Locale.getDefault())
            }
        }

        /**
         * With a staggered grid, full span makes the row cover every column; with other layout
         * managers the params are left unchanged.
         */
        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        override fun onClick(v: View) {
            if (v.id == R.id.headline && getItemViewType() == COMMENTS) {
                AnalyticsManager.getInstance().trackAction("comment dropdown tap", "article")
                // A new, otherwise empty Article carrying only the Facebook-content type name is
                // handed to the listener in place of a real article.
                val facebookCommentsMarker = Article()
                facebookCommentsMarker.typeName = context.getString(R.string.type_fb_content)
                if (null != onItemClickListener) onItemClickListener!!.onFacebookCommentsClick(facebookCommentsMarker)
            }
        }
    }

    /**
     * One row entry. articleIndex is the trending-article index for trending rows and -1 for every
     * other row; itemViewType is one of the companion ids.
     */
    private class DataIndex internal constructor(internal var articleIndex: Int, internal var itemViewType: Int)

    /**
     * Carousel row for video releases. It holds a horizontal list of recommended videos, a
     * description of the selected video and, in some cases, that video's title.
     */
    inner class RecommendedVideosViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {
        private val videoCarouselView: VideoCarouselView
        internal val maxLines: Int
        private val layoutManager: LinearLayoutManager
        private val adapter: RecommendedVideoAdapter
        internal val videoDescriptionTextView: ReadMoreTextView
        internal val videoDescriptionReadMore: ReadMoreTextView
        val videoTitle: TextView

        init {
            maxLines = 2
            videoCarouselView = itemView.findViewById(R.id.video_carousel_view)
            layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            videoDescriptionTextView = itemView.findViewById(R.id.video_description_text)
            videoDescriptionReadMore = itemView.findViewById(R.id.video_description_read_less)
            videoTitle = itemView.findViewById(R.id.videoTitle)
            // videosList!! requires addVideoCarousalView to have stored the list before this
            // holder is created.
            adapter = RecommendedVideoAdapter(videosList!!)
            adapter.setOnVideoItemClickListener(onVideoItemClickListener)

            videoCarouselView.layoutManager = layoutManager
            videoCarouselView.setSwipeToRefresh(false)
            videoCarouselView.adapter = adapter
            videoCarouselView.setNestedScrollingEnabled(true)
            // Creating this holder resets the adapter's current video to the lead article. The
            // first description comes from the lead media's body, then its summary, then the
            // article summary. HTML tags are stripped, and the title is used when nothing is left.
            currentVideo = leadArticle
            val description: String? = if (null != leadArticle.leadMedia) {
                if (!leadArticle.leadMedia!!.contentBody.isNullOrEmpty()) leadArticle.leadMedia!!.contentBody else leadArticle.leadMedia!!.summary
            } else {
                leadArticle.summary
            }
            val descriptionFiltered = StringUtils.stripHtmlTags(description.toNonNull())
            videoDescriptionTextView.text = Html.fromHtml(if (descriptionFiltered.isNotEmpty()) descriptionFiltered else leadArticle.title.toNonNull())
        }

        fun setSwipeableDescriptionView(isSwipeable: Boolean) {
            videoDescriptionTextView.setChildTouchEvent(isSwipeable)
            videoDescriptionTextView.setSelected(isSwipeable)
        }

        /**
         * Registers a new SetSeeMoreSettingsListener on every call; it runs on the description
         * view's next global layout.
         */
        private fun setSeeMoreSettings() {
            videoDescriptionTextView.viewTreeObserver.addOnGlobalLayoutListener(SetSeeMoreSettingsListener(this))
        }

        /**
         * The position argument is ignored; the row is redrawn from the adapter's currentVideo and
         * currentVideoPosition.
         */
        override fun updateContent(position: Int) {
            refreshCarouselView(currentVideo, currentVideoPosition)
        }

        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * Tablets only: sets equal start and end margins. The cast expects staggered-grid layout
         * params.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            if (DeviceInfo.isDeviceATablet(context)) {
                val padding = context.resources.getDimension(R.dimen.article_lead_image_padding_left_right).toInt()
                val params = itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                params.setMargins(padding, 0, padding, 0)
                params.marginStart = padding
                params.marginEnd = padding
                itemView.layoutParams = params
            }
        }

        /**
         * Does nothing when the list is empty or no video is given. A video without lead media
         * uses its own body, else its summary; a video with lead media uses that media's body,
         * else its summary. The title is shown when the first article is an MVP video and the
         * current video is a video release. In the MVP branch with any other current video its
         * visibility is left as it was; in every other case it is hidden.
         */
        private fun refreshCarouselView(latestVideo: Article?, position: Int) {
            if (!videosList.isNullOrEmpty() && null != latestVideo) {
                var description: String
                if (latestVideo.leadMedia == null) {
                    description = (if (!latestVideo.contentBody.isNullOrEmpty()) latestVideo.contentBody else latestVideo.summary).toNonNull()
                    if (isFirstArticleMVP!!) {
                        if (currentVideo!!.type == ArticleUtils.TYPE_VIDEO_RELEASE) {
                            videoTitle.visibility = View.VISIBLE
                            val title: String = currentVideo!!.title
                            videoTitle.text = title.trim { it <= ' ' }.toNonNull()
                            videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize.toFloat())
                        }
                    } else {
                        videoTitle.visibility = View.GONE
                    }
                } else {
                    videoTitle.visibility = View.GONE
                    description = if (!latestVideo.leadMedia!!.contentBody.isNullOrEmpty()) latestVideo.leadMedia!!.contentBody else latestVideo.leadMedia!!.summary
                }

                description = StringUtils.stripHtmlTags(description)
                val builder = StringBuilder()
                // Html.fromHtml decodes the text, but appending the result to a StringBuilder
                // keeps only its characters. The final text therefore carries no spans.
                builder.append(Html.fromHtml(if (description.isNotEmpty()) description else leadArticle.title.toNonNull()))
                // For MVP video releases with a date, a credit or both, a bracketed line is added.
                // With both present it reads: new line, "(", the formatted published text, the
                // separator, the formatted credit text, ")".
                if (latestVideo.leadMedia == null && latestVideo.type == ArticleUtils.TYPE_VIDEO_RELEASE) {
                    if (isFirstArticleMVP!! && !(latestVideo.displayDate.isNullOrEmpty() && latestVideo.credit.isNullOrEmpty())) {
                        builder.append("\n")
                            .append("(")
                        if (!latestVideo.displayDate.isNullOrEmpty()) {
                            builder.append(String.format(getString(R.string.published), latestVideo.displayDate))
                        }
                        if (!latestVideo.credit.isNullOrEmpty()) {
                            builder.append(getString(R.string.separator)).append(String.format(getString(R.string.credit), latestVideo.credit))
                        }
                        builder.append(")")
                    }
                }
                videoDescriptionTextView.text = builder.toString()
                setSeeMoreSettings()
                // The inner adapter is given the selected index, and the carousel scrolls so that
                // item sits at the start with no offset.
                adapter.refreshPosition(position)
                layoutManager.scrollToPositionWithOffset(position, 0)
            }
        }
    }

    /**
     * Lead image row with a type icon and a sliding caption. A tap toggles the caption for plain
     * articles and opens the article for gallery articles.
     */
    internal inner class LeadImageViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val imageView: SimpleDraweeView
        private val articleTypeImageView: ImageView
        internal val photoCaptionView: ReadMoreTextView
        internal var captionViewHeight: Int = 0
        internal var isPhotoCaptionViewOpened: Boolean = false

        init {
            imageView = itemView.findViewById(R.id.article_image)
            articleTypeImageView = itemView.findViewById(R.id.article_type_image)
            photoCaptionView = itemView.findViewById(R.id.photo_caption_view)
            // Width-to-height ratio is 1.78 on phones and 1.75 on other devices; the image height
            // follows from the measured width.
            imageView.setAspectRatio(if (DeviceInfo.isDeviceAPhone(context)) 1.78f else 1.75f)
            photoCaptionView.setChildTouchEvent(true)
            photoCaptionView.setSelected(true)
            photoCaptionView.movementMethod = ScrollingMovementMethod()
            imageView.setOnClickListener(this)
        }

        override fun updateContent(position: Int) {
            val caption = leadArticle.caption
            // trim { it <= ' ' } removes leading and trailing spaces and control characters, so a
            // caption made only of whitespace hides the caption view.
            if (caption.trim { it <= ' ' }.isNotEmpty()) {
                photoCaptionView.visibility = View.VISIBLE
                photoCaptionView.text = caption.trim { it <= ' ' }
                // CaptionRunnable is queued on the view's message queue instead of running during
                // this bind.
                photoCaptionView.post(CaptionRunnable(this))
            } else {
                photoCaptionView.visibility = View.GONE
            }

            updateImageResource()
        }

        private fun updateImageResource() {
            val typeIconResourceId = ArticleUtils.getTypeIndicatorIcon(leadArticle)
            // An icon id of 0 means there is no type icon; INVISIBLE keeps the icon's space in the
            // layout.
            articleTypeImageView.visibility = if (0 != typeIconResourceId) View.VISIBLE else View.INVISIBLE
            articleTypeImageView.setImageResource(typeIconResourceId)
            imageView.setImageURI(leadArticle.leadImageURL)
        }

        /**
         * Tablets only: applies equal start and end padding to the whole row.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            if (DeviceInfo.isDeviceATablet(context)) {
                val leftRightPadding = context.resources.getDimension(R.dimen.article_lead_image_padding_left_right).toInt()
                itemView.setPaddingRelative(leftRightPadding, 0, leftRightPadding, 0)
            }
        }

        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * A translationY of 0 means the caption is in place: it slides down by captionViewHeight
         * over 450 ms and is marked closed. Any other offset slides it back to 0, marks it open
         * and records the tap. Only plain articles with a non-blank caption toggle; gallery
         * articles go to onArticleClick; all other types ignore the tap.
         */
        override fun onClick(view: View) {
            val type = leadArticle.type
            if (type == ArticleUtils.TYPE_ARTICLE) {
                val caption = leadArticle.caption
                if (caption.trim { it <= ' ' }.isNotEmpty()) {
                    if (photoCaptionView.translationY == 0f) {
                        val animator = photoCaptionView.animate().translationY(captionViewHeight.toFloat())
                        animator.duration = 450
                        isPhotoCaptionViewOpened = false
                    } else {
                        AnalyticsManager.getInstance().trackAction("photo caption tap", "article")
                        val animator = photoCaptionView.animate().translationY(0f)
                        animator.duration = 450
                        isPhotoCaptionViewOpened = true
                    }
                }
            } else if (type == ArticleUtils.TYPE_GALLERY_ARTICLE && null != onItemClickListener) {
                onItemClickListener!!.onArticleClick(leadArticle)
            }
        }
    }

    /**
     * One trending story row. Its article is looked up through the row's DataIndex when it is
     * bound.
     */
    private inner class TrendingArticleViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {
        private lateinit var article: Article
        private val headlineTextView: TextView
        private val lastUpdatedTimeTextView: TextView
        private val imageView: SimpleDraweeView
        private val articleTypeImageView: ImageView
        private val articleImageLayout: View
        private val sponsoredTextView: View

        init {
            headlineTextView = itemView.findViewById(R.id.headline)
            lastUpdatedTimeTextView = itemView.findViewById(R.id.time)
            imageView = itemView.findViewById(R.id.article_image)
            articleTypeImageView = itemView.findViewById(R.id.article_type_image)
            articleImageLayout = itemView.findViewById(R.id.article_image_layout)
            sponsoredTextView = itemView.findViewById(R.id.sponsored)
            itemView.setOnClickListener(this)
        }

        /**
         * The position maps to articleIndex through dataIndexes; for example, the third article
         * after the header has articleIndex 2. When the module or the article is missing, the row
         * keeps whatever it showed before.
         */
        override fun updateContent(position: Int) {
            val dataIndex = dataIndexes[position]
            if (trendingModule != null) {
                val trendingArticle = trendingModule!!.getArticle(dataIndex.articleIndex)

                if (trendingArticle != null) {
                    article = trendingArticle
                    articleImageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
                    headlineTextView.text = article.headline

                    val lastUpdatedTime = article.displayTimestamp
                    lastUpdatedTimeTextView.visibility = if (!lastUpdatedTime.isNullOrEmpty()) View.VISIBLE else View.GONE
                    lastUpdatedTimeTextView.text = lastUpdatedTime

                    // The sponsored label is updated on phones only.
                    if (DeviceInfo.isDeviceAPhone(context)) {
                        sponsoredTextView.visibility = if (article.sponsored) View.VISIBLE else View.GONE
                    }

                    updateImageResource()
                }
            }
        }

        private fun updateImageResource() {
            val typeIconResourceId = ArticleUtils.getTypeIndicatorIcon(article, DeviceInfo.isDeviceATablet(context))
            articleTypeImageView.visibility = if (0 != typeIconResourceId) View.VISIBLE else View.INVISIBLE
            articleTypeImageView.setImageResource(typeIconResourceId)
            // Phones load the thumbnail and tablets load the lead image.
            val URL = if (DeviceInfo.isDeviceAPhone(context)) article.thumbnailImageURL else article.leadImageURL
            imageView.setImageURI(URL)
        }

        /**
         * Trending articles span the full width only on phones. In a tablet staggered grid they
         * sit side by side across the columns.
         */
        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (DeviceInfo.isDeviceAPhone(context) && layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        override fun onClick(v: View) {
            // Empty articles are ignored before any tracking is sent.
            if (article.isEmpty) {
                return
            }

            AnalyticsManager.getInstance().trackAction("trending stories click", "trending stories")
            if (null != onItemClickListener) onItemClickListener!!.onArticleClick(article)
        }
    }

    /**
     * Sponsored story row, placed directly before the recommended feed.
     */
    private inner class SponsoredArticleViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val headlineTextView: TextView = itemView.findViewById(R.id.headline)
        private val sponsoredName: TextView = itemView.findViewById(R.id.sponsor_name)
        private val imageView: SimpleDraweeView = itemView.findViewById(R.id.article_image)
        private val articleTypeImageView: ImageView = itemView.findViewById(R.id.article_type_image)

        init {
            itemView.findViewById<View>(R.id.placeholder).visibility = View.VISIBLE
            itemView.setOnClickListener(this)
        }

        override fun updateContent(position: Int) {
            val sponsoredArticle = sponsoredArticle
            if (null != sponsoredArticle) {
                // The tag holds the bound article, so onClick opens the article this row last
                // showed.
                itemView.tag = sponsoredArticle

                headlineTextView.text = sponsoredArticle.title
                if (!sponsoredArticle.sponsorName.isNullOrEmpty()) {
                    sponsoredName.visibility = View.VISIBLE
                    sponsoredName.text = String.format(getString(R.string.promoted_by), sponsoredArticle.sponsorName)
                } else {
                    // INVISIBLE keeps the sponsor line's space when there is no sponsor name.
                    sponsoredName.visibility = View.INVISIBLE
                }

                // The pixel fires on every bind of a sponsored article.
                if (sponsoredArticle.sponsored) ArticleUtils.fireDartPixel(sponsoredArticle)
                updateImageResource(sponsoredArticle)
            }
        }

        private fun updateImageResource(article: Article) {
            // Passes false as the second flag, where the trending rows pass whether the device is
            // a tablet.
            val typeIconResourceId = ArticleUtils.getTypeIndicatorIcon(article, false)
            articleTypeImageView.visibility = if (typeIconResourceId != 0) View.VISIBLE else View.INVISIBLE
            articleTypeImageView.setImageResource(typeIconResourceId)
            imageView.setImageURI(article.thumbnailImageURL)
        }

        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * adapterPosition -1 means the holder is no longer tied to a row, so the tap is dropped.
         * The lead article's content id is passed along with the sponsored article.
         */
        override fun onClick(view: View) {
            val article = itemView.tag as Article?
            if (null != article && !article.isEmpty && adapterPosition != -1) {
                Launcher.launchStandaloneActivity(context as NbcActivity, article, leadArticle.contentID)
            }
        }
    }

    /**
     * Article body row backed by a WebView. For video releases without lead media the web view
     * container is hidden and no page is ever loaded.
     */
    internal inner class LeadContentViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {
        internal val videoDescriptionTextView: ReadMoreTextView
        internal val videoDescriptionReadMore: ReadMoreTextView
        private val videoDescriptionView: View
        internal val progressBar: ProgressBar
        private var webViewContainer: View
        val webView: WebView
        private val manifest: Manifest
        internal val maxLines: Int

        init {
            videoDescriptionTextView = itemView.findViewById(R.id.video_description_text)
            videoDescriptionReadMore = itemView.findViewById(R.id.video_description_read_less)
            videoDescriptionView = itemView.findViewById(R.id.video_description_layout)
            progressBar = itemView.findViewById(R.id.progress_bar)
            webViewContainer = itemView.findViewById(R.id.web_view_container)
            webView = itemView.findViewById(R.id.web_view)
            // The manifest is read once per holder; its domain decides which title the page shows.
            manifest = ManifestUtils.getInstance().manifest
            maxLines = 3

            // SRC_IN tints the progress spinner navy blue.
            progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(context, R.color.navy_blue), PorterDuff.Mode.SRC_IN)

            if (leadArticle.leadMedia == null && leadArticle.type == ArticleUtils.TYPE_VIDEO_RELEASE) {
                webViewContainer.visibility = View.GONE
            } else {
                webView.isVerticalScrollBarEnabled = false
                videoDescriptionTextView.movementMethod = LinkMovementMethod.getInstance()
                setWebViewContent()
            }
        }

        /**
         * If the zoom setting has changed since the last load, the whole page is reloaded. Live
         * stream, live embed and lead-iframe articles show the description block only when their
         * lead media has a body. Video releases hide it, and other types leave it as the layout
         * set it.
         */
        override fun updateContent(position: Int) {
            if (leadArticle.leadMedia == null && leadArticle.type == ArticleUtils.TYPE_VIDEO_RELEASE) {
                return
            }

            if (webView.settings.textZoom != settings.textZoomLevel) {
                setWebViewContent()
            }

            when (leadArticle.type) {
                ArticleUtils.TYPE_VIDEO_RELEASE -> videoDescriptionView.visibility = View.GONE

                ArticleUtils.TYPE_LIVE_STREAM, ArticleUtils.TYPE_NBC_LIVE_EMBED, ArticleUtils.TYPE_ARTICLE_IFRAME_IN_LEAD -> if (!leadArticle.leadMedia?.contentBody.isNullOrEmpty()) {
                    videoDescriptionView.visibility = View.VISIBLE
                    setReadMoreSettings()
                }
            }
        }

        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * Registers a new SetReadMoreSettingsListener on every call; it runs on the description
         * view's next global layout.
         */
        private fun setReadMoreSettings() {
            val viewTreeObserver = videoDescriptionTextView.viewTreeObserver
            val observer = SetReadMoreSettingsListener(this)
            viewTreeObserver.addOnGlobalLayoutListener(observer)
        }

        /**
         * Collects show and hide scripts for the sponsor, date, byline and body elements, then
         * sets up the web view, installs WebViewContentClient with the collected script and loads
         * the generated HTML. Example: an article with no byline, no credit and an empty body gets
         * two scripts, setting display 'none' on the byline and content element ids.
         */
        private fun setWebViewContent() {
            val javaScriptBuilder = StringBuilder()
            if (leadArticle.sponsored) {
                // Makes SponsorJavaScriptInterface callable from page script under the name
                // activity, and queues a script that shows the sponsor section.
                webView.addJavascriptInterface(SponsorJavaScriptInterface(), "activity")
                setHtmlElementVisibility(javaScriptBuilder, context.getString(R.string.sponsor_section_id), true)
            }

            val resources = context.resources
            // Only the first comma-separated part of the update message is shown next to the date.
            var display_date: String = String.format(resources.getString(R.string.display_date), leadArticle.displayDate, leadArticle.updatedMessage.split(",")[0])
            // The date element is hidden only when the formatted string is empty. split returns
            // the whole message when it contains no comma, so [0] is always present.
            if (display_date.isEmpty()) {
                setHtmlElementVisibility(javaScriptBuilder, context.getString(R.string.article_display_date_id), false)
            }

            val byLineText = getByLineText(context, leadArticle)
            if (byLineText.isEmpty()) {
                setHtmlElementVisibility(javaScriptBuilder, context.getString(R.string.article_byline_id), false)
            }

            if (leadArticle.contentBody.isNullOrEmpty()) {
                setHtmlElementVisibility(javaScriptBuilder, context.getString(R.string.article_html_content_id), false)
            }

            // The zoom is copied from settings here, and updateContent later compares against it
            // to decide whether to reload. File URLs may not reach other files or other origins,
            // and loads do not use the cache.
            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.textZoom = settings.textZoomLevel
            webSettings.databaseEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.setAppCacheEnabled(true)
            webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
            webSettings.setAllowUniversalAccessFromFileURLs(false)
            webSettings.setAllowFileAccessFromFileURLs(false)

            // The collected script is handed to the client rather than run now.
            webView.webViewClient = WebViewContentClient(this, javaScriptBuilder)
            // The national link title is used only when it is non-empty and the article's domain
            // differs from the manifest domain; otherwise the headline is used.
            val articleTitle = when {
                !leadArticle.nationalLinkTitle.isNullOrEmpty() ->
                    if (leadArticle.contentDomain != manifest.domain)
                        leadArticle.nationalLinkTitle
                    else
                        leadArticle.headline
                else ->
                    leadArticle.headline
            }
            webView.loadDataWithBaseURL("file:///android_asset/", StringUtils.getArticleHtmlContent(
                context,
                articleTitle.toNonNull(),
                display_date,
                byLineText,
                leadArticle.contentBody
            ), "text/html", "UTF-8", null)
        }

        /**
         * Video release, live stream, live embed and lead-iframe types show only the byline. For
         * other types: byline and credit give by_line_article, byline alone gives by_line, credit
         * alone gives photo_credit, and neither gives an empty string, which hides the byline
         * element.
         */
        private fun getByLineText(context: Context, article: Article): String {
            val byLine = !article.byline.isNullOrEmpty()
            if (article.type == ArticleUtils.TYPE_VIDEO_RELEASE || article.type == ArticleUtils.TYPE_LIVE_STREAM || article.type == ArticleUtils.TYPE_NBC_LIVE_EMBED || article.type == ArticleUtils.TYPE_ARTICLE_IFRAME_IN_LEAD) {
                return if (byLine) context.getString(R.string.by_line, article.byline) else ""
            }

            val credit = !article.credit.isNullOrEmpty()
            if (byLine && credit) {
                return context.getString(R.string.by_line_article, article.byline, article.credit)
            } else if (byLine) {
                return context.getString(R.string.by_line, article.byline)
            } else if (credit) {
                return context.getString(R.string.photo_credit, article.credit)
            }
            return ""
        }

        /**
         * Tablets only: sets margins on the web view container, and on the description block only
         * when its text is visible. The params are changed in place on the existing layout params
         * objects.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            super.onConfigurationChanged(newConfig, position)

            if (!DeviceInfo.isDeviceATablet(context)) {
                return
            }

            val webContentMargin = context.resources.getDimension(R.dimen.article_detail_screen_web_content_margin).toInt()
            val webContentMarginTop = context.resources.getDimension(R.dimen.article_detail_screen_web_content_marginTop).toInt()
            var params = webViewContainer.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(webContentMargin, webContentMarginTop, webContentMargin, 0)
            params.marginStart = webContentMargin
            params.marginEnd = webContentMargin

            if (videoDescriptionTextView.visibility == View.VISIBLE) {
                val desMargin = context.resources.getDimension(R.dimen.article_lead_image_padding_left_right).toInt()
                params = videoDescriptionView.layoutParams as RelativeLayout.LayoutParams
                params.setMargins(desMargin, 0, desMargin, 0)
                params.marginStart = desMargin
                params.marginEnd = desMargin
            }
        }

        // Appends a script that shows or hides the page element with the given id.
        private fun setHtmlElementVisibility(javaScriptBuilder: StringBuilder, elementId: String, isVisible: Boolean) {
            // Example: elementId "x" with isVisible false appends javascript:
            // document.getElementById('x').style.display='none'; and repeated calls add to the
            // same builder one after another.
            val displayValue = if (isVisible) "block" else "none"
            javaScriptBuilder.append("javascript: ")
                .append("document.getElementById('").append(elementId).append("')")
                .append(".style.display='").append(displayValue).append("';")
        }

        private inner class SponsorJavaScriptInterface {

            @JavascriptInterface
            fun showSponsorDialog() {
                if (null != onItemClickListener) onItemClickListener!!.onSponsoredLogoClick()
            }
        }
    }

    /**
     * Hosts one Taboola widget and receives its resize and click events.
     */
    private inner class RecommendedModuleViewHolder internal constructor(itemView: LinearLayout) : NbcRecyclerView.ViewHolder(itemView), TaboolaEventListener {

        private val taboolaView: TaboolaWidget

        init {
            // Expects the widget added in onCreateHolder to be child index 1 of the inflated
            // layout; any other view there fails the cast.
            taboolaView = itemView.getChildAt(1) as TaboolaWidget
            taboolaView.setTaboolaEventListener(this)
        }

        /**
         * The row height follows the reported height only when the widget's tag text equals
         * "taboola widget", ignoring case; any other widget leaves the row height unchanged.
         */
        override fun taboolaViewResizeHandler(taboolaWidget: TaboolaWidget, height: Int) {
            if ("taboola widget".equals(taboolaView.tag.toString(), ignoreCase = true)) {
                itemView.layoutParams.height = height
                itemView.requestLayout()
            }
        }

        /**
         * Organic clicks are tracked, passed to the listener, and return false. Paid clicks are
         * only tracked and return true.
         */
        override fun taboolaViewItemClickHandler(url: String, isOrganic: Boolean): Boolean {
            if (isOrganic) {
                AnalyticsManager.getInstance().trackAction("organic Taboola click", "Taboola sponsored content")
                if (null != onItemClickListener) onItemClickListener!!.onTaboolaArticleClick(url)
                return false
            }

            AnalyticsManager.getInstance().trackAction("paid Taboola click", "Taboola sponsored content")
            return true
        }

        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                (layoutParams as StaggeredGridLayoutManager.LayoutParams).isFullSpan = true
            }
        }
    }

    /**
     * Ad row that shows the adapter's current ad view, if there is one.
     */
    private inner class EchoAdViewHolder internal constructor(itemView: View) : NbcRecyclerView.ViewHolder(itemView) {

        init {
            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_white))
        }

        /**
         * The ad is attached only when it has no parent: it gets top padding and replaces the
         * row's children. If it already has a parent, nothing changes, so rebinding the row that
         * holds it keeps it in place. With no ad, the row is emptied.
         */
        override fun updateContent(position: Int) {
            val holder = itemView as RelativeLayout

            val adView = nbcAdView
            if (adView != null) {
                if (adView.parent == null) {
                    val defaultAdPadding = context.resources.getDimension(R.dimen.default_ad_padding).toInt()
                    holder.setPaddingRelative(0, defaultAdPadding, 0, 0)
                    holder.removeAllViews()
                    holder.addView(adView)
                }
            } else {
                holder.removeAllViews()
            }
        }

        override fun updateLayoutType() {
            super.updateLayoutType()
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }
    }

    /**
     * The trending scroll action is sent the first time any trending row attaches. The paid
     * Taboola scroll action is sent when a Taboola row attaches after isWebViewLoaded was set; the
     * flag is then cleared, so each set produces one event.
     */
    override fun onViewAttachedToWindow(holder: NbcRecyclerView.ViewHolder) {
        if (holder is TrendingArticleViewHolder && !isTrendingOmnitureSend) {
            AnalyticsManager.getInstance().trackAction("trending stories scroll", "trending stories")
            isTrendingOmnitureSend = true
        }
        if (holder is RecommendedModuleViewHolder) {
            if (isWebViewLoaded) {
                isWebViewLoaded = false
                AnalyticsManager.getInstance().trackAction("paid Taboola scroll", "Taboola sponsored content")
            }
        }
    }

    /**
     * Callbacks used by the holders and the sponsor script bridge. Each call site checks the
     * listener for null first.
     */
    interface OnItemClickListener {

        fun onArticleClick(article: Article)

        fun onSponsoredLogoClick()

        fun onTaboolaArticleClick(url: String)

        fun onFacebookCommentsClick(article: Article)
    }

    companion object {

        private val LOG_TAG = ArticleDetailAdapter::class.java.simpleName

        /**
         * Row view type ids; each one is also a branch in onCreateHolder.
         */
        private const val ARTICLE_LEAD_IMAGE = 200
        private const val ARTICLE_CONTENT = 201
        private const val COMMENTS = 202
        private const val AD_VIEW = 203
        private const val RECOMMENDED_WIDGET_MODULE = 204
        private const val TRENDING_HEADER = 205
        private const val TRENDING_ARTICLE = 206
        private const val RECOMMENDED_VIDEO = 207
        private const val SPONSORED_ARTICLE = 208
        private const val RECOMMENDED_FEED_MODULE = 209
        /**
         * Fixed slot for the video carousel, directly after the lead image. refreshCarouselView
         * always rebinds this position, and addVideoCarousalView checks it before inserting.
         */
        const val RECOMMENDED_MODULE_POSITION = 1
    }
}
