/*
 * Flattens a NavigationMenuModule's modules and their article items into a list of DataIndex
 * entries, each pointing back to one module and article or marking the ad slot; the RecyclerView
 * callbacks read only that list. setSourceItems stores the menu and rebuilds the list,
 * onCreateHolder picks a holder from the entry's view type and the device, and onBindHolder passes
 * the referenced ItemModule and Article to the holder's setData before updateContent draws it. One
 * ad entry is placed while indexing, and updateAdView can later remove or restore it on tablets.
 * displayAd supplies the banner view that the ad holder attaches.
 */
package com.cylara.news.newnav.section.subsection

import android.content.res.Configuration
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.R
import com.cylara.news.databinding.LayoutLeadArticleBinding
import com.cylara.news.databinding.LayoutSecondaryPhotoArticleListItemBinding
import com.cylara.news.extensions.toNonNull
import com.cylara.news.home.viewmodel.PhotoCentricViewModel
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.newnav.EchoAdDisplayer
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.view.NBCAdView
import com.cylara.news.view.NbcRecyclerView
import com.cylara.news.view.NbcRecyclerView.ViewHolder
import com.cylara.news.viewmodel.ListArticleViewModel

/**
 * Adapter for showing subsection articles.
 *
 */
class SubsectionAdapter : NbcRecyclerView.Adapter<ViewHolder>(), EchoAdDisplayer {
    /**
     * View-type codes stored in DataIndex.itemViewType, plus the list indices where the ad entry
     * is inserted.
     */
    companion object {
        private const val LEAD_ARTICLE = 100
        private const val ARTICLE = 101
        private const val AD_VIEW = 103
        /**
         * The ad goes in front of the entry at this index, clamped to the list size, so with only
         * 5 articles it lands at index 5, after the last one.
         */
        private const val AD_POSITION = 20
        private const val TABLET_LANDSCAPE_AD_POSITION = 21
    }

    /**
     * Passed to the view models and compared with NavigationManager's selected section type before
     * a sponsored article's pixel is fired.
     */
    private var navigationItemType: Int = 0
    private var navigationMenuModule: NavigationMenuModule? = null
    private var onItemClickListener: NbcRecyclerView.Adapter.OnItemClickListener? = null
    /**
     * Banner shown by EchoAdViewHolder; while null, that holder empties its container.
     */
    private var nbcAdView: NBCAdView? = null

    /**
     * Scans the list on every read and returns the index of the first AD_VIEW entry, or -1 if
     * there is none, so it follows later removals and insertions.
     */
    private val adPosition: Int
        get() {
            for (index in 0 until dataIndices.size) {
                if (dataIndices[index].itemViewType == AD_VIEW) {
                    return index
                }
            }
            return -1
        }
    /**
     * Read again on each use; it decides both the holder class in onCreateHolder and whether
     * createDataIndexes emits lead entries.
     */
    private val isTablet: Boolean
        get() = DeviceInfo.isDeviceATablet(context)
    private val isLandscape: Boolean
        get() = DeviceInfo.isDeviceInLandscapeOrientation()

    /**
     * LEAD_ARTICLE only reaches this method on handhelds, because createDataIndexes never emits it
     * on tablets; every other non-ad type gets the tablet or handheld article holder.
     */
    override fun onCreateHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        var viewHolder: ViewHolder
        val layoutInflater = LayoutInflater.from(viewGroup.context)
        when (viewType) {
            LEAD_ARTICLE -> viewHolder =
                LeadArticleViewHolder(LayoutLeadArticleBinding.inflate(layoutInflater, viewGroup, false))
            AD_VIEW -> viewHolder = EchoAdViewHolder(layoutInflater.inflate(R.layout.view_ad, viewGroup, false))
            else -> if (isTablet) {
                viewHolder = ArticleViewHolderTablet(layoutInflater.inflate(R.layout.subsection_article, viewGroup, false))
            } else {
                viewHolder = ArticleViewHolderHandheld(
                    LayoutSecondaryPhotoArticleListItemBinding.inflate(
                        layoutInflater,
                        viewGroup,
                        false
                    )
                )
            }
        }
        return viewHolder
    }

    /**
     * Ad entries carry -1 indices, so they are not resolved; other entries have their moduleIndex
     * and articleIndex looked up in the stored menu.
     */
    override fun onBindHolder(viewHolder: ViewHolder, position: Int) {
        if (viewHolder !is EchoAdViewHolder) {
            val dataIndex = dataIndices[position]
            val article = navigationMenuModule!!.modules[dataIndex.moduleIndex].items[dataIndex.articleIndex]
            val itemModule = navigationMenuModule!!.modules[dataIndex.moduleIndex]
            if (viewHolder is LeadArticleViewHolder) {
                viewHolder.setData(itemModule, article)
            } else if (viewHolder is ArticleViewHolderHandheld) {
                (viewHolder).setData(itemModule, article)
            } else if (viewHolder is ArticleViewHolderTablet) {
                viewHolder.setData(itemModule, article)
            }
        }

        // Runs for every holder, after setData, so article holders draw from the module and
        // article just stored.
        viewHolder.updateContent(position)
    }
    /**
     * Display order of the adapter: position N shows entry N.
     */
    private val dataIndices = ArrayList<DataIndex>()

    /**
     * Adds the articles passed to adapter.
     */
    fun setSourceItems(navigationMenuModule: NavigationMenuModule?, type: Int): Int {
        // On null or empty input the earlier menu and list stay as they were and no change is
        // notified.
        if (null == navigationMenuModule || navigationMenuModule.modules.isNullOrEmpty()) {
            return 0
        }

        this.navigationMenuModule = navigationMenuModule
        navigationItemType = type
        createDataIndexes()
        notifyDataSetChanged()
        // The count includes the ad entry: two modules of 3 articles each give 7.
        return dataIndices.size
    }

    /** Adds or removes the ad item on tablets depending on the orientation. */
    fun updateAdView() {
        // The ad can only be moved on tablets.
        if (!DeviceInfo.isDeviceATablet(context)) {
            return
        }
        // In landscape the ad entry is taken out of the list; in portrait it is added back only if
        // missing, so at most one is ever present.
        if (isLandscape) {
            val position = adPosition
            if (position != -1) {
                dataIndices.removeAt(position)
                notifyItemRemoved(position)
            }
        } else if (adPosition == -1) {
            // The ad entry is restored at its usual slot, clamped to the list size, only when no
            // ad is present.
            val position = Math.min(AD_POSITION, dataIndices.size)
            // The -1 indices mark an entry with no article behind it.
            dataIndices.add(position, DataIndex(-1, -1, AD_VIEW))
            notifyItemInserted(position)
        }
    }

    override fun getItemCount(): Int {
        return dataIndices.size
    }

    /**
     * The value returned here is the viewType that onCreateHolder later receives.
     */
    override fun getItemViewType(position: Int): Int {
        return dataIndices[position].itemViewType
    }

    /**
     * Creates indexes for the module and article positions, plus one entry for the ad.
     */
    private fun createDataIndexes() {
        // Rebuilt from scratch on each call, so no entry from an earlier menu survives.
        dataIndices.clear()

        if (navigationMenuModule?.modules != null) {
            for ((moduleIndex, itemModule) in navigationMenuModule!!.modules!!.withIndex()) {
                // Null modules or null item lists are skipped, but withIndex still counts them, so
                // every stored index matches its place in the original lists.
                if (itemModule?.items != null) {
                    for ((articleIndex, article) in itemModule.items!!.withIndex()) {

                        // Reset so the dart pixel can be fired again for this article.
                        article.isDartPixelFire = false

                        // On handhelds the first article of each module becomes a lead: modules of
                        // sizes 3 and 2 give LEAD, ARTICLE, ARTICLE, LEAD, ARTICLE.
                        val viewType = if (articleIndex == 0 && !isTablet) LEAD_ARTICLE else ARTICLE

                        dataIndices.add(DataIndex(moduleIndex, articleIndex, viewType))
                    }
                }
            }
        }
        val position = if (isTablet && isLandscape) TABLET_LANDSCAPE_AD_POSITION else AD_POSITION

        // With 30 articles the ad is inserted at index 20 (21 on a landscape tablet), pushing
        // every later article one position down.
        dataIndices.add(Math.min(position, dataIndices.size), DataIndex(-1, -1, AD_VIEW))
    }

    /**
     * Sets the listener to use when an item is clicked inside adapter.
     */
    fun setOnItemClickListener(onItemClickListener: NbcRecyclerView.Adapter.OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    /**
     * If the list has no ad entry, the banner is not stored; otherwise the ad holder is rebound so
     * it can attach the view.
     */
    override fun displayAd(bannerAd: NBCAdView) {
        if (adPosition == -1) return
        this.nbcAdView = bannerAd
        notifyItemChanged(adPosition)
    }

    /**
     * A full refresh rebinds the ad holder, which sees the null banner and clears its container.
     */
    override fun removeAd() {
        nbcAdView = null
        notifyDataSetChanged()
    }

    fun isAdView(position: Int): Boolean {
        return getItemViewType(position) == AD_VIEW
    }

    /**
     * Holder to show the lead article.
     */
    private inner class LeadArticleViewHolder(private val binding: LayoutLeadArticleBinding) : ViewHolder(binding),
            View.OnClickListener {
        /**
         * Created once per holder and reused on each bind.
         */
        private val viewModel = PhotoCentricViewModel(binding.root.context)
        private var itemModule: ItemModule? = null
        private var article: Article? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun setData(itemModule: ItemModule, article: Article) {
            this.itemModule = itemModule
            this.article = article
        }

        override fun updateContent(position: Int) {
            viewModel.needToShowHeader = false
            // The headline comes from the module's getArticle(0), while a click reports the
            // article given to setData; lead entries are only created for articleIndex 0.
            viewModel.setHeadlineArticle(itemModule!!, itemModule!!.getArticle(0))
            viewModel.setNavigationType(navigationItemType)
            binding.viewModel = viewModel
        }

        override fun onClick(v: View) {
            // -1 means the holder has no current adapter position, so the click is dropped instead
            // of reporting a stale article.
            if (adapterPosition == -1) {
                return
            }
            onItemClickListener?.onItemClick(article)
        }
    }

    /**
     * Holder to show an article on handheld devices.
     */
    private inner class ArticleViewHolderHandheld(viewDataBinding: ViewDataBinding) :
            ViewHolder(viewDataBinding), View.OnClickListener {
        /**
         * onCreateHolder always passes a LayoutSecondaryPhotoArticleListItemBinding, which this
         * cast depends on.
         */
        private val binding: LayoutSecondaryPhotoArticleListItemBinding = viewDataBinding as LayoutSecondaryPhotoArticleListItemBinding
        private val articleViewModel = ListArticleViewModel()
        private var article: Article? = null
        private var itemModule: ItemModule? = null

        init {
            itemView.setOnClickListener(this)
        }

        fun setData(itemModule: ItemModule, article: Article) {
            this.itemModule = itemModule
            this.article = article
        }

        override fun updateContent(position: Int) {
            if (article != null) {
                articleViewModel.setData(article!!, navigationItemType)
                binding.viewModel = articleViewModel
                // The pixel is fired only for sponsored articles, and only while this adapter's
                // navigation type is the selected section.
                if (article!!.sponsored && NavigationManager.getInstance().selectedSectionType == navigationItemType) {
                    ArticleUtils.fireDartPixel(article!!)
                }
            }
        }

        override fun onClick(v: View) {
            if (adapterPosition == -1) {
                return
            }
            onItemClickListener?.onItemClick(article)
        }
    }

    /**
     * Holder to show an article on tablets.
     */
    private inner class ArticleViewHolderTablet(itemView: View) : ViewHolder(itemView), View.OnClickListener {
        /**
         * Views are looked up once in init and reused on every rebind.
         */
        private val imageView: SimpleDraweeView
        private val headlineTextView: TextView
        private val summaryTextView: TextView
        private val lastUpdatedTimeTextView: TextView
        private val articleTypeImageView: ImageView
        private val sponsoredTextView: View
        private var itemModule: ItemModule? = null
        private var article: Article? = null

        init {
            headlineTextView = itemView.findViewById<View>(R.id.headline) as TextView
            summaryTextView = itemView.findViewById<View>(R.id.summary) as TextView
            lastUpdatedTimeTextView = itemView.findViewById<View>(R.id.time) as TextView
            imageView = itemView.findViewById<View>(R.id.article_image) as SimpleDraweeView
            articleTypeImageView = itemView.findViewById<View>(R.id.article_type_image) as ImageView
            sponsoredTextView = itemView.findViewById(R.id.sponsored)
            itemView.setOnClickListener(this)
        }

        fun setData(itemModule: ItemModule, article: Article) {
            this.itemModule = itemModule
            this.article = article
        }

        override fun updateContent(position: Int) {
            if (article != null) {
                headlineTextView.text = article!!.title
                // Line breaks become spaces so the ellipsized summary fills whole lines; large
                // tablets allow 3 lines, others 2.
                summaryTextView.text = toNonNull(article!!.summary).replace('\n', ' ')
                summaryTextView.ellipsize = TextUtils.TruncateAt.END
                summaryTextView.maxLines = if (DeviceInfo.isLargeTablet()) 3 else 2
                // The timestamp view is hidden when the text is null or empty.
                lastUpdatedTimeTextView.visibility = if (article!!.displayTimestamp.isNullOrEmpty())
                    View.GONE
                else View.VISIBLE
                lastUpdatedTimeTextView.text = article!!.displayTimestamp
                sponsoredTextView.visibility = when (article!!.sponsored) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
                // Same pixel rule as the handheld holder: sponsored and in the currently selected
                // section.
                if (article!!.sponsored &&
                        NavigationManager.getInstance().selectedSectionType == navigationItemType) {
                    ArticleUtils.fireDartPixel(article!!)
                }
                updateImageResource(article!!)
            }
        }

        private fun updateImageResource(article: Article) {
            val typeIndicatorIcon = ArticleUtils.getTypeIndicatorIcon(article, true)
            // An icon id of 0 means no type indicator; INVISIBLE keeps the icon's space so the
            // layout does not shift.
            articleTypeImageView.visibility = if (typeIndicatorIcon == 0) View.INVISIBLE else View.VISIBLE
            articleTypeImageView.setImageResource(typeIndicatorIcon)
            imageView.setImageURI(article.leadImageURL)
        }

        /**
         * Padding is read from resources again so dimensions that differ by configuration are
         * applied after a change.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            itemView.setPaddingRelative(this@SubsectionAdapter.context.resources.getDimension(
                    R.dimen.subsection_article_padding_left_right).toInt(),
                    this@SubsectionAdapter.context.resources.getDimension(
                            R.dimen.subsection_article_padding_top_bottom).toInt(),
                    this@SubsectionAdapter.context.resources.getDimension(
                            R.dimen.subsection_article_padding_left_right).toInt(),
                    this@SubsectionAdapter.context.resources.getDimension(
                            R.dimen.subsection_article_padding_top_bottom).toInt()
            )
        }

        override fun onClick(v: View) {
            if (adapterPosition == -1) {
                return
            }
            onItemClickListener?.onItemClick(article)
        }
    }

    /**
     * Holds the banner slot; its container is expected to be the RelativeLayout from view_ad.
     */
    private inner class EchoAdViewHolder(itemView: View) : ViewHolder(itemView) {

        /**
         * Phones get a white background, other devices the divider colour.
         */
        init {
            (itemView).setBackgroundResource(if (DeviceInfo.isDeviceAPhone(itemView.context))
                R.color.white
            else
                R.color.divider_white)
        }

        override fun updateContent(position: Int) {
            val container = itemView as RelativeLayout
            // A view that already has a parent cannot be added to another ViewGroup, so the banner
            // is attached only while it has no parent.
            when (nbcAdView) {
                null -> container.removeAllViews()
                else -> {
                    with(nbcAdView!!) {
                        if (parent == null) {
                            val padding = container.context.resources.getDimension(R.dimen.default_ad_padding).toInt()
                            container.setPaddingRelative(0, padding, 0, padding)
                            container.removeAllViews()
                            container.addView(nbcAdView)
                        }
                    }
                }
            }
        }
    }

    /**
     * Class to store index of module and article index inside module used for populating subsection.
     */
    private inner class DataIndex constructor(
            /**
             * Index of module in NavigationMenu object.
             */
            internal var moduleIndex: Int,

            /**
             * Index of article in module of NavigationMenu object.
             */
            internal var articleIndex: Int,

            internal var itemViewType: Int)
}
