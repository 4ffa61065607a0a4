/*
 * Builds the rows of a contact screen for a custom recycler view. setSourceItems stores a
 * NavigationMenuModule and a screen type, then createDataIndexes flattens them into a list of
 * DataIndex rows, each holding a view type and module/article positions. getItemViewType and
 * onCreateHolder pick a holder class from that type, and onBindHolder hands the position to the
 * holder, which reads the shared dataIndexes and navigationMenuModule to find its data. Contact
 * details, social links and the feedback link come from the ManifestUtils manifest instead of the
 * module. Every browser launch casts the adapter's context to NbcActivity, so the adapter must run
 * inside that activity.
 */
package com.cylara.news.adapter

import android.content.res.Configuration
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.NbcNews
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.Article
import com.cylara.news.model.ItemModule
import com.cylara.news.model.NavigationMenuModule
import com.cylara.news.other.Launcher
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.Log
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.view.NbcRecyclerView

/**
 * Stays empty until setSourceItems succeeds; getItemCount reports 0 before that.
 */
class ContactUsAdapter : NbcRecyclerView.Adapter<NbcRecyclerView.ViewHolder>() {

    /**
     * Read only by createDataIndexes, where it decides between the fixed contact layout and a
     * plain list of team members.
     */
    private var navigationItemType = 0
    /**
     * Assigned only after setSourceItems has checked that modules is non-null and non-empty, which
     * the !! in createDataIndexes and GroupHeaderViewHolder relies on.
     */
    private var navigationMenuModule: NavigationMenuModule? = null
    /**
     * Holds one entry per adapter position, so its size is the item count and its index is the
     * binding position; it is cleared and rebuilt as a whole.
     */
    private val dataIndexes: ArrayList<DataIndex>
    /**
     * Only header taps reach this listener, with the tapped ItemModule; while it is null, those
     * taps do nothing.
     */
    private var onClickListener: NbcRecyclerView.Adapter.OnItemClickListener? = null

    init {
        dataIndexes = ArrayList()
    }

    /**
     * Any unknown view type falls back to the team member layout. updateLayoutType runs once here,
     * because the span flag lives on the layout params and must be set before the first layout
     * pass.
     */
    override fun onCreateHolder(viewGroup: ViewGroup, viewType: Int): NbcRecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        val viewHolder = when (viewType) {
            HEADER -> {
                val view = inflater.inflate(R.layout.group_header, viewGroup, false)
                GroupHeaderViewHolder(view)
            }
            CONTACT_US -> {
                val view = inflater.inflate(R.layout.contact_us_item, viewGroup, false)
                ContactUsViewHolder(view)
            }
            EMAIL -> {
                // Both casts are preconditions: the text_view layout root must be a TextView, and
                // the parent's layout manager must produce StaggeredGridLayoutManager params, or a
                // ClassCastException is thrown.
                val textView = inflater.inflate(R.layout.text_view, viewGroup, false) as TextView
                val layoutParams = textView.layoutParams as StaggeredGridLayoutManager.LayoutParams
                val margin = context.resources.getDimension(R.dimen.contact_us_margin).toInt()
                layoutParams.setMargins(margin, 0, margin, 0)
                layoutParams.marginStart = margin
                layoutParams.marginEnd = margin
                if (DeviceInfo.isDeviceATablet(context)) { // to increase the height of the email us box in tablet
                    val paddingTopBottom = context.resources.getDimension(R.dimen.contact_us_padding_top_bottom).toInt()
                    // setPaddingRelative replaces all four sides, so start, top and end become 0
                    // and only the bottom keeps the tablet padding.
                    textView.setPaddingRelative(0, 0, 0, paddingTopBottom)
                }
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.black_right_arrow, 0)
                textView.setText(R.string.email_us)
                // The text appearance is applied before the explicit size and color, so the two
                // calls below override the size and color it sets; reversing the order would lose
                // them.
                textView.setTextAppearance(R.style.TextAppearance_SubmitMedia_ChooseFile)

                val textSize = context.resources.getDimension(R.dimen.contact_us_email_us_text_size)
                // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to
                // avoid scaling it a second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView.setTextColor(ContextCompat.getColor(context, R.color.contact_us_name_color))
                textView.id = R.id.headline
                EmailViewHolder(textView)
            }
            SOCIAL -> {
                val socialView = inflater.inflate(R.layout.social_media_item, viewGroup, false)
                SocialViewHolder(socialView)
            }
            TEAM_MEMBER -> {
                val memberView = inflater.inflate(R.layout.team_member_item, viewGroup, false)
                TeamMemberViewHolder(memberView)
            }
            else -> {
                val memberView = inflater.inflate(R.layout.team_member_item, viewGroup, false)
                TeamMemberViewHolder(memberView)
            }
        }
        viewHolder.updateLayoutType()
        return viewHolder
    }

    /**
     * All binding work lives in each holder's updateContent, which looks its row up by position.
     */
    override fun onBindHolder(holder: NbcRecyclerView.ViewHolder, position: Int) {
        holder.updateContent(position)
    }

    /**
     * Returns the new row count. On null or empty input it only logs and returns 0, leaving the
     * earlier data and rows unchanged. For example, a contact-type module with 10 items gives 4
     * fixed rows plus 4 members, so 8.
     */
    fun setSourceItems(navigationMenuModule: NavigationMenuModule?, navigationItemType: Int): Int {
        if (navigationMenuModule == null || navigationMenuModule.modules == null || navigationMenuModule.modules.isEmpty()) {
            Log.w(LOG_TAG, "Invalid data - NavigationMenuModule is empty")
            return 0
        }
        this.navigationMenuModule = navigationMenuModule
        this.navigationItemType = navigationItemType
        createDataIndexes()
        notifyDataSetChanged()
        return dataIndexes.size
    }

    /**
     * Requires navigationMenuModule to be set, which setSourceItems ensures before calling this.
     */
    private fun createDataIndexes() {
        dataIndexes.clear()
        val moduleCount: Int = 1
        // Only module 0 is indexed in both branches, and its item count bounds the team member
        // rows.
        val itemCount = navigationMenuModule!!.modules[0].items.size
        // navigation item type 7 is the contact us screen
        if (navigationItemType == ArticleUtils.TYPE_CONTACT_US) {
            // The first three rows get -1 indices because their holders take nothing from the
            // module.
            dataIndexes.add(DataIndex(-1, -1, CONTACT_US))
            dataIndexes.add(DataIndex(-1, -1, EMAIL))
            dataIndexes.add(DataIndex(-1, -1, SOCIAL))
            // The header points at module 0 so GroupHeaderViewHolder can show that module's title.
            dataIndexes.add(DataIndex(0, 0, HEADER))
            // Caps the members at MAX_TEAM_MEMBERS: 6 items give 4 rows, 2 items give 2.
            for (articleIndex in 0 until Math.min(itemCount, MAX_TEAM_MEMBERS)) {
                dataIndexes.add(DataIndex(0, articleIndex, TEAM_MEMBER))
            }
        } else {
            // Outside the contact type, each item of module 0 becomes one member row in order; 3
            // items give positions 0 to 2.
            for (moduleIndex in 0 until moduleCount) {
                for (articleIndex in 0 until itemCount) {
                    dataIndexes.add(DataIndex(moduleIndex, articleIndex, TEAM_MEMBER))
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return dataIndexes.size
    }

    /**
     * The position must be within dataIndexes; values outside throw an IndexOutOfBoundsException.
     */
    override fun getItemViewType(position: Int): Int {
        return dataIndexes[position].itemViewType
    }

    fun setOnItemClickListener(listener: NbcRecyclerView.Adapter.OnItemClickListener) {
        this.onClickListener = listener
    }

    /**
     * Ignores the position and fills every field from the manifest's contact data.
     */
    private inner class ContactUsViewHolder(view: View) : NbcRecyclerView.ViewHolder(view) {
        private val headerTextView: TextView
        private val nameTextView: TextView
        private val addressLine1TextView: TextView
        private val addressLine2TextView: TextView
        private val phoneNumberTextView: TextView
        /**
         * Nullable and used through ?.let, so an item layout without address_layout is still
         * accepted.
         */
        private val addressLayout: LinearLayout?

        init {
            headerTextView = view.findViewById(R.id.header)
            nameTextView = view.findViewById(R.id.name)
            addressLine1TextView = view.findViewById(R.id.address_line_1)
            addressLine2TextView = view.findViewById(R.id.address_line_2)
            phoneNumberTextView = view.findViewById(R.id.phone_number)
            addressLayout = view.findViewById(R.id.address_layout)
        }

        override fun updateContent(position: Int) {


            // When this check is true, the headline format receives an empty app name instead of
            // R.string.app_name.
            val appName = if (NbcNews.isTelemundo()) "" else context.getString(R.string.app_name)
            headerTextView.text = context.getString(R.string.contact_headline, appName)

            val name = ManifestUtils.getInstance().manifest.contact.name
            // Each contact line uses GONE when its value is null or empty, so the missing lines
            // leave no gap.
            nameTextView.visibility = if (name.isNullOrEmpty()) View.GONE else View.VISIBLE
            nameTextView.text = name

            val addressLine1 = ManifestUtils.getInstance().manifest.contact.addressLine1
            addressLine1TextView.visibility = if (addressLine1.isNullOrEmpty()) View.GONE else View.VISIBLE
            addressLine1TextView.text = addressLine1

            val addressLine2 = ManifestUtils.getInstance().manifest.contact.addressLine2
            addressLine2TextView.visibility = if (addressLine2.isNullOrEmpty()) View.GONE else View.VISIBLE
            addressLine2TextView.text = addressLine2

            // The phone number comes from a getter on ManifestUtils itself, not from the contact
            // object used above.
            val phoneNumber = ManifestUtils.getInstance().contactPhoneNumber
            phoneNumberTextView.visibility = if (phoneNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
            phoneNumberTextView.text = phoneNumber
        }

        override fun updateLayoutType() {
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * Only tablets get new padding here; on phones the padding stays as the layout defines it.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            super.onConfigurationChanged(newConfig, position)

            if (DeviceInfo.isDeviceATablet(context)) {
                val marginStart = context.resources.getDimension(R.dimen.contact_us_margin).toInt()
                val paddingTop = DeviceInfo.getValuesInPixel(21)
                val paddingBottom = DeviceInfo.getValuesInPixel(14)
                headerTextView.setPaddingRelative(marginStart, paddingTop, 0, paddingBottom)
                addressLayout?.let {
                    val top = DeviceInfo.getValuesInPixel(14)
                    val bottom = DeviceInfo.getValuesInPixel(14)
                    it.setPaddingRelative(marginStart, top, 0, bottom)
                }

            }
        }
    }

    /**
     * Shows the module title above the team members and reports taps on it as that module.
     */
    private inner class GroupHeaderViewHolder(view: View) : NbcRecyclerView.ViewHolder(view),
        View.OnClickListener {

        private val headlineTextView: TextView
        private var itemModule: ItemModule? = null

        init {
            headlineTextView = view.findViewById(R.id.title)

            // Both the title and the root view use this holder as their listener, so a tap on
            // either reaches onClick.
            headlineTextView.setOnClickListener(this)
            // Typeface.create is given a family name taken from string resources, in normal style.
            headlineTextView.typeface = Typeface.create(context.getString(R.string.roboto), Typeface.NORMAL)
            val marginStart = context.resources.getDimension(R.dimen.contact_us_margin).toInt()
            val paddingTop = DeviceInfo.getValuesInPixel(21)
            val paddingBottom = DeviceInfo.getValuesInPixel(14)
            headlineTextView.setPaddingRelative(marginStart, paddingTop, 0, paddingBottom)
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_white))
            view.setOnClickListener(this)
        }

        /**
         * A null or empty title hides the text and disables the row; otherwise the title is shown
         * upper-cased, so "Our Team" becomes "OUR TEAM".
         */
        override fun updateContent(position: Int) {
            val dataIndex = dataIndexes[position]
            val module = navigationMenuModule!!.modules[dataIndex.moduleIndex]
            itemModule = module
            val title = module.title
            val isEmpty = title.isNullOrEmpty()
            val scaledTitle = title.toNonNull().toUpperCase()
            headlineTextView.text = scaledTitle
            headlineTextView.visibility = if (isEmpty) View.GONE else View.VISIBLE
            itemView.isEnabled = !isEmpty
        }

        override fun updateLayoutType() {
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * Does nothing if the holder has not been bound yet or no listener is set.
         */
        override fun onClick(view: View) {
            itemModule?.let { clickedModule -> onClickListener?.onItemClick(clickedModule) }
        }

        /**
         * Reapplies the same padding as the init block each time the configuration changes.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            super.onConfigurationChanged(newConfig, position)
            val marginStart = context.resources.getDimension(R.dimen.contact_us_margin).toInt()
            val paddingTop = DeviceInfo.getValuesInPixel(21)
            val paddingBottom = DeviceInfo.getValuesInPixel(14)
            headlineTextView.setPaddingRelative(marginStart, paddingTop, 0, paddingBottom)
        }
    }

    /**
     * Shows one icon per social network that has a link in the manifest and opens that link when
     * tapped.
     */
    private inner class SocialViewHolder(view: View) : NbcRecyclerView.ViewHolder(view),
        View.OnClickListener {

        private val facebook: View
        private val twitter: View
        private val googlePlus: View
        private val instagram: View
        private val snapchat: View
        private val socialIconsLayout: LinearLayout?

        init {
            facebook = view.findViewById(R.id.facebook)
            twitter = view.findViewById(R.id.twitter)
            googlePlus = view.findViewById(R.id.google_plus)
            instagram = view.findViewById(R.id.instagram)
            snapchat = view.findViewById(R.id.snap_chat)
            socialIconsLayout = view.findViewById(R.id.social_icons_layout)

            facebook.setOnClickListener(this)
            twitter.setOnClickListener(this)
            googlePlus.setOnClickListener(this)
            instagram.setOnClickListener(this)
            snapchat.setOnClickListener(this)
        }

        /**
         * Each flag is true only when the manifest holds a non-empty URL for that network's
         * resource key.
         */
        override fun updateContent(position: Int) {
            val webLinks = ManifestUtils.getInstance().manifest.webLinks
            val shouldFaceBookVisible = !getString(R.string.key_facebook).let { key ->
                webLinks.getSocialWebLinkUrl(key).isNullOrEmpty()
            }
            val shouldGooglePlusVisible = !getString(R.string.key_google_plus).let { key ->
                webLinks.getSocialWebLinkUrl(key).isNullOrEmpty()
            }
            val shouldInstagramVisible = !getString(R.string.key_instagram).let { key ->
                webLinks.getSocialWebLinkUrl(key).isNullOrEmpty()
            }
            val shouldSnapChatVisible = !getString(R.string.key_snap_chat).let { key ->
                webLinks.getSocialWebLinkUrl(key).isNullOrEmpty()
            }
            val shouldTwitterVisible = !getString(R.string.key_twitter).let { key ->
                webLinks.getSocialWebLinkUrl(key).isNullOrEmpty()
            }

            facebook.visibility = if (shouldFaceBookVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }

            snapchat.visibility = if (shouldSnapChatVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }

            twitter.visibility = if (shouldTwitterVisible) {
                View.VISIBLE
            } else {
                View.GONE
            }

            if (shouldGooglePlusVisible) {
                googlePlus.visibility = View.VISIBLE
                instagram.visibility = View.GONE
            } else {
                googlePlus.visibility = View.GONE
                instagram.visibility = View.GONE
            }
        }

        /**
         * The URL is looked up again at tap time, so it follows the current manifest; an unmatched
         * view id passes null to the launcher.
         */
        override fun onClick(view: View) {
            val webLinks = ManifestUtils.getInstance().manifest.webLinks
            val url = when (view.id) {
                R.id.facebook -> webLinks.getSocialWebLinkUrl(getString(R.string.key_facebook))
                R.id.google_plus -> webLinks.getSocialWebLinkUrl(getString(R.string.key_google_plus))
                R.id.instagram -> webLinks.getSocialWebLinkUrl(getString(R.string.key_instagram))
                R.id.snap_chat -> webLinks.getSocialWebLinkUrl(getString(R.string.key_snap_chat))
                R.id.twitter -> webLinks.getSocialWebLinkUrl(getString(R.string.key_twitter))
                else -> null
            }

            // The cast needs the adapter's context to be an NbcActivity, or it throws a
            // ClassCastException.
            Launcher.launchBrowserActivity(context as NbcActivity, url)
        }

        override fun updateLayoutType() {
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * Only the start, top and bottom padding change; the current end padding is kept as it is.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            super.onConfigurationChanged(newConfig, position)
            socialIconsLayout?.let {
                val paddingTopBottom = context.resources.getDimension(R.dimen.contact_us_padding_top_bottom).toInt()
                val paddingStart = context.resources.getDimension(R.dimen.contact_us_margin).toInt()
                it.setPaddingRelative(paddingStart, paddingTopBottom, it.paddingEnd, paddingTopBottom)
            }
        }
    }

    /**
     * Shows one team member article with a name, an image and optional links to the author page
     * and social profiles.
     */
    private inner class TeamMemberViewHolder(view: View) : NbcRecyclerView.ViewHolder(view), View.OnClickListener {

        private val nameTextView: TextView
        private val imageView: SimpleDraweeView
        private val divider: View?
        private val rightArrow: View
        private val facebook: ImageView
        private val twitter: ImageView
        /**
         * Stored on bind so that onClick opens links for the article currently shown.
         */
        private var article: Article? = null

        init {
            nameTextView = view.findViewById(R.id.member_name)
            imageView = view.findViewById(R.id.member_image)
            divider = view.findViewById(R.id.divider)
            rightArrow = view.findViewById(R.id.right_arrow)
            facebook = view.findViewById(R.id.facebook)
            twitter = view.findViewById(R.id.twitter)

            facebook.setOnClickListener(this)
            twitter.setOnClickListener(this)
        }

        /**
         * The row's module and article must exist; the !! throws a NullPointerException if either
         * lookup yields null.
         */
        override fun updateContent(position: Int) {
            val dataIndex = dataIndexes[position]
            val module = navigationMenuModule?.modules?.get(dataIndex.moduleIndex)
            val article = module?.getArticle(dataIndex.articleIndex)
            this.article = article
            nameTextView.text = article!!.title
            // INVISIBLE keeps the divider's space on the first member row while hiding its line.
            divider?.visibility = if (dataIndex.articleIndex == 0) View.INVISIBLE else View.VISIBLE

            val bio = article.bio
            val authorURL = bio?.authorURL
            // Holders are reused, so the row listener is removed explicitly when there is no
            // author URL; otherwise a reused row could keep the previous member's listener.
            if (authorURL.isNullOrEmpty()) {
                rightArrowVisibility(false)
                itemView.setOnClickListener(null)
            } else {
                rightArrowVisibility(true)
                itemView.setOnClickListener(this)
            }
            val facebookURL = bio?.facebookURL
            // The facebook icon collapses with GONE, while the twitter icon below uses INVISIBLE
            // and keeps its slot.
            facebook.visibility = if (facebookURL.isNullOrEmpty()) View.GONE else View.VISIBLE
            val twitterURL = bio?.twitterURL
            twitter.visibility = if (twitterURL.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            updateImageResource()
        }

        /**
         * To update the visibility of right arrow on phones based on the availability of the author Url
         *
         * @param visible to show the right arrow
         */
        private fun rightArrowVisibility(visible: Boolean) {
            // Changes the arrow on phones only; on tablets it is left as the layout defines it.
            if (DeviceInfo.isDeviceAPhone(itemView.context)) {
                rightArrow.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }

        /**
         * Resets only the horizontal padding to the contact margin and keeps the current top and
         * bottom padding.
         */
        override fun onConfigurationChanged(newConfig: Configuration, position: Int) {
            super.onConfigurationChanged(newConfig, position)
            val margin = context.resources.getDimension(R.dimen.contact_us_margin).toInt()
            itemView.setPaddingRelative(margin, itemView.paddingTop, margin, itemView.paddingBottom)
        }

        private fun updateImageResource() {
            imageView.setImageURI(article?.thumbnailImageURL)
        }

        /**
         * Returns early when the holder has no article or the article has no bio. Whole-row taps
         * go to the container branch, which expects the item root to have the id R.id.container.
         */
        override fun onClick(view: View) {
            val article = article ?: return
            val bio = article.bio ?: return
            when (view.id) {
                R.id.container -> {
                    Launcher.launchBrowserActivity(context as NbcActivity, bio.authorURL)
                }
                R.id.facebook -> {
                    Launcher.launchBrowserActivity(context as NbcActivity, bio.facebookURL)
                }
                R.id.twitter -> {
                    Launcher.launchBrowserActivity(context as NbcActivity, bio.twitterURL)
                }
            }

        }

        /**
         * Full span is set on phones only, so on tablets the member rows share the grid's columns.
         */
        override fun updateLayoutType() {
            val layoutParams = itemView.layoutParams
            if (DeviceInfo.isDeviceAPhone(itemView.context)) {
                if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                    layoutParams.isFullSpan = true
                }
            }
        }
    }

    /**
     * All content is set in onCreateHolder; a tap opens the manifest's web link for the
     * send-feedback key, read at tap time.
     */
    internal inner class EmailViewHolder(view: View) : NbcRecyclerView.ViewHolder(view) {

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Launcher.launchBrowserActivity(
                        context as NbcActivity,
                        ManifestUtils.getInstance().manifest.webLinks.getWebLinkUrl(context.getString(R.string.key_send_feedback))
                    )
                }
            })
        }

        override fun updateLayoutType() {
            val layoutParams = itemView.layoutParams
            if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                layoutParams.isFullSpan = true
            }
        }

        /**
         * Nothing depends on the position, so there is nothing to bind.
         */
        override fun updateContent(position: Int) {}
    }

    /**
     * Maps one adapter position to its view type and, for module-backed rows, the module and
     * article positions; fixed rows use -1.
     */
    private inner class DataIndex(
        internal var moduleIndex: Int,
        internal var articleIndex: Int,
        internal var itemViewType: Int
    )

    companion object {

        private val LOG_TAG = ContactUsAdapter::class.java.simpleName
        /**
         * The view type values 300 to 304 are distinct, because getItemViewType returns them and
         * onCreateHolder matches on them.
         */
        private val HEADER = 300
        private val CONTACT_US = 301
        private val EMAIL = 302
        private val SOCIAL = 303
        private val TEAM_MEMBER = 304
        private val MAX_TEAM_MEMBERS = 4
    }
}
