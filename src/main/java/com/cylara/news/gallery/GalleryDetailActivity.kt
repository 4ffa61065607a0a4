/*
 * Shows a full-screen, swipeable photo gallery and reports each page view to analytics and
 * Chartbeat. A map gallery arrives whole in the intent. Any other gallery is downloaded, and the
 * article is downloaded first when neither the intent nor the cached section data supplies it.
 * setupAdapter then mixes ad pages into the item list and hands the gallery to a ViewPager, whose
 * onPageSelected drives the toolbar counter, the caption overlay and the tracking calls. A shared
 * preference remembers whether the overlay and action bar are shown, and taps switch between that
 * toggle and the expanded-caption state drawn by setCaptionVisible.
 */
package com.cylara.news.gallery

import android.os.Bundle
import android.os.Handler
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.chartbeat.androidsdk.Tracker
import com.cylara.news.R
import com.cylara.news.activity.NbcActivity
import com.cylara.news.analytics.AnalyticsManager
import com.cylara.news.analytics.overlays.OverlayAction
import com.cylara.news.api.ApiClient
import com.cylara.news.databinding.ActivityGalleryDetailBinding
import com.cylara.news.extensions.toNonNull
import com.cylara.news.model.Article
import com.cylara.news.model.Gallery
import com.cylara.news.model.GalleryItem
import com.cylara.news.model.ItemModule
import com.cylara.news.navigation.NavigationManager
import com.cylara.news.other.Global
import com.cylara.news.other.Launcher
import com.cylara.news.other.NbcErrorResponseCaller
import com.cylara.news.other.UrlHelper
import com.cylara.news.utils.AdUtils
import com.cylara.news.utils.ArticleUtils
import com.cylara.news.utils.DeviceInfo
import com.cylara.news.utils.ManifestUtils
import com.cylara.news.utils.SharedPreferences
import com.cylara.news.utils.StringUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity listens to its own pager, so onPageSelected is the single entry point for per-page
 * updates; the two scroll callbacks are left empty.
 */
class GalleryDetailActivity : NbcActivity(), ViewPager.OnPageChangeListener {

    lateinit var binding: ActivityGalleryDetailBinding

    /**
     * Null until the intent or the gallery request supplies it. After setupAdapter its item list
     * also holds the inserted ad pages, so every position used below indexes that mixed list.
     */
    private var mGallery: Gallery? = null
    /**
     * The item whose text setReaderText last rendered; setCaptionVisible and the read-more click
     * read its credit and caption.
     */
    var mGalleryItem: GalleryItem? = null

    private val analyticsManager = AnalyticsManager.getInstance()
    private val sharedPreferences = SharedPreferences.getInstance()

    /**
     * Only set for downloaded galleries; when it is null or empty no item module is looked up, and
     * the analytics calls receive a null module.
     */
    private var sectionKey: String? = null
    /**
     * Filled from the sponsored-article extra, the cached section data or a network request,
     * whichever supplies it first.
     */
    private var article: Article? = null
    /**
     * Stays 0 unless the map-gallery extra is present; tracking and the start page branch on it.
     */
    private var galleryType: Int = 0
    /**
     * -1 means no page other than a type-31 page has been selected yet; onResume and
     * setMetaDataVisibility test for it.
     */
    private var currentPosition = -1
    private var isEmbedded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The fullscreen flag is added before super.onCreate, and so before any content view is
        // set.
        window!!.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)

        // The cast throws unless the base-class helper returns the binding generated for
        // activity_gallery_detail.
        binding = setContentViewBinding(R.layout.activity_gallery_detail, 1) as ActivityGalleryDetailBinding

        val actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.gallery_back_arrow))
        }
        val toolbar = toolbar
        if (toolbar != null) {
            toolbar!!.setBackgroundResource(R.drawable.gallery_toolbar_br)
            toolbar!!.setTextSize(12f)
            toolbar!!.setTypeface(getString(R.string.roboto), Typeface.BOLD)
            toolbar!!.setTitleTextAppearance(this, R.style.TextDropShadow)
        }

        binding.imageCaptionText.setTextAppearance(R.style.TextDropShadow)
        binding.imageCaptionReadMore.setTextAppearance(R.style.TextDropShadow)
        binding.imageTitleText.setTextAppearance(R.style.TextDropShadow)
        binding.imageCreditText.setTextAppearance(R.style.TextDropShadow)
        // LinkMovementMethod makes links inside the HTML caption clickable, while taps elsewhere
        // on the caption go to onScreenClicked.
        binding.imageCaptionText.movementMethod = LinkMovementMethod.getInstance()
        binding.imageCaptionText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onScreenClicked()
            }
        })

        // mGallery is read before the branch so it is already set when setupAdapter runs
        // synchronously in the map case.
        if (intent.hasExtra(EXTRA_MAP_GALLERY)) mGallery = intent.getParcelableExtra(EXTRA_MAP_GALLERY) as Gallery
        var articleId: String
        if (intent.hasExtra(EXTRA_MAP_GALLERY)) {
            // The map gallery comes complete in the intent, so no network call is made.
            // galleryType TYPE_CUSTOM_MAP_GALLERY selects the map behaviour in the tracking and start-position code.
            galleryType = ArticleUtils.TYPE_CUSTOM_MAP_GALLERY
            mGallery!!.typeName = "Map Gallery"
            setupAdapter()
        } else {
            articleId = intent.getStringExtra(EXTRA_ARTICLE_ID)
            sectionKey = intent.getStringExtra(EXTRA_SECTION_KEY)
            isEmbedded = intent.getBooleanExtra(EXTRA_IS_EMBED_GALLERY, false)
            // A sponsored article in the intent comes first. Otherwise the article is looked up
            // among the cached articles of the section selected in navigation, and it is
            // downloaded only if neither source yields one.
            if (intent.hasExtra(EXTRA_SPONSORED_ARTICLE)) {
                article = intent.getParcelableExtra(EXTRA_SPONSORED_ARTICLE) as Article?
            } else {
                var sectionId: String? = null
                if (NavigationManager.getInstance().getSelectedSection() != null) {
                    sectionId = NavigationManager.getInstance().getSelectedSection()!!.navigationID
                    article = Global.getInstance().getArticle(sectionId, articleId)
                }
            }
            // The second argument is true only when no article was found, which makes the article
            // request run before the gallery request.
            downloadArticleAndGalleryDetail(articleId, article == null)
        }

        // Runs once, on the first draw after layout, when rootView has a real height. The listener
        // removes itself and caps the caption at half that height, so a 1920 px root gives a 960
        // px cap. Returning true lets the draw proceed.
        binding.rootView.getViewTreeObserver().addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                binding.rootView.getViewTreeObserver().removeOnPreDrawListener(this)
                binding.imageCaptionText.setMaxHeight(binding.rootView.getHeight() / 2)

                return true
            }
        })
    }

    /**
     * Chains the two requests: the gallery request starts only after a successful article
     * response, so article is set before any tracking runs. Failed responses and network errors
     * are only logged.
     */
    private fun downloadArticleAndGalleryDetail(contentId: String, downloadArticle: Boolean) {
        if (!downloadArticle) {
            downloadGallery(contentId)
        } else {
            // The manifest must already be loaded; the !! throws otherwise.
            val contentUrl = ManifestUtils.getInstance().getManifest()!!.appBaseUrls.getContentUrl(contentId)
            val request = ApiClient.nbcApiService.getArticle(contentUrl)
            request.enqueue(object : Callback<Article?> {
                override fun onResponse(call: Call<Article?>, response: Response<Article?>) {
                    if (response.isSuccessful) {
                        article = response.body()
                        downloadGallery(contentId)
                    } else {
                        NbcErrorResponseCaller.logError(contentUrl, response)
                    }
                }

                override fun onFailure(call: Call<Article?>, t: Throwable) {
                    NbcErrorResponseCaller.logError(contentUrl, t)
                }
            })
        }
    }

    private fun downloadGallery(contentId: String) {
        val appBaseUrls = ManifestUtils.getInstance().getManifest()!!.appBaseUrls
        val url = UrlHelper.makeValidUrl(UrlHelper.addParams(appBaseUrls.gallery, contentId))
        val request = ApiClient.nbcApiService.getGallery(url)
        request.enqueue(object : Callback<Gallery?> {
            override fun onResponse(call: Call<Gallery?>, response: Response<Gallery?>) {
                val gallery = response.body()
                if (response.isSuccessful && gallery != null) {
                    // Null entries are dropped before anything indexes the list, because
                    // setupAdapter, onPageSelected and the tracking code dereference items with
                    // !!.
                    gallery.items!!.removeAll(setOf(null))
                    mGallery = gallery
                    // Retrofit on Android delivers these callbacks on the main thread, so the
                    // pager can be set up directly here.
                    setupAdapter()
                } else {
                    NbcErrorResponseCaller.logError(call.request().url().toString(), response)
                }
            }

            override fun onFailure(call: Call<Gallery?>, t: Throwable) {
                NbcErrorResponseCaller.logError(call.request().url().toString(), t)
            }
        })
    }

    private fun setupAdapter() {
        // With nothing to show, no adapter is attached; onResume and onPrepareOptionsMenu both
        // handle a null or empty list.
        if (mGallery == null || mGallery!!.items.isEmpty()) return

        // An ad item carrying the gallery's contentID is appended after every N-th real item,
        // where N comes from AdUtils. With N = 4 and 10 items, ads follow items 4 and 8, giving 12
        // pages. The gallery's own list is then overwritten with this mixed list.
        val galleryInterstitialPosition = AdUtils.getGalleryInterstitialPosition()
        val newList = java.util.ArrayList<GalleryItem?>()
        for ((index, item) in mGallery!!.items!!.withIndex()) {
            val i = index + 1
            newList.add(item)
            if (i % galleryInterstitialPosition == 0) {
                val galleryItem = GalleryItem()
                galleryItem.type = getString(R.string.type_custom_display_ad)
                galleryItem.contentID = mGallery!!.contentID
                newList.add(galleryItem)
            }
        }
        mGallery!!.items!!.clear()
        mGallery!!.items!!.addAll(newList)

        val galleryViewPagerAdapter = GalleryViewPagerAdapter(this, getSupportFragmentManager())
        galleryViewPagerAdapter.setGalleryItems(mGallery!!)
        binding.galleryPager.setAdapter(galleryViewPagerAdapter)
        // The page listener is added after the adapter. setCurrentItem below fires onPageSelected
        // only when the page actually changes.
        binding.galleryPager.addOnPageChangeListener(this)

        if (galleryType == ArticleUtils.TYPE_CUSTOM_MAP_GALLERY) {
            // EXTRA_POSITION counts real map items only, without the ad pages.
            val position = intent.getIntExtra(EXTRA_POSITION, 0)
            // Shift the start position by the number of ad pages inserted before it
            val i = position + position / AdUtils.getGalleryInterstitialPosition()
            // With N = 4, position 5 becomes 5 + 5 / 4 = 6, because one ad page sits before it.
            binding.galleryPager.setCurrentItem(i)
            // Moving to page 0 leaves the page unchanged, so no callback fires and onPageSelected
            // is called by hand.
            if (position == 0) onPageSelected(0)
        } else {
            // Other galleries always open on the first page, so its captions and tracking are
            // triggered here.
            onPageSelected(0)
        }
    }

    override fun onPageSelected(position: Int) {
        // Rebuilding the menu lets onPrepareOptionsMenu hide share on type-31 pages.
        invalidateOptionsMenu()
        val items = mGallery!!.items
        val toolbar = toolbar
        if (toolbar != null) {
            // The counter uses position + 1 and the total page count with ads included, so the
            // second page of the 12-page example gets 2 and 12.
            toolbar!!.setTitle(getString(R.string.title_concat_string, (position + 1), items!!.size))
            toolbar!!.setTitleTextColor(Color.WHITE)
            toolbar!!.setTitleTextAppearance(this, R.style.TextDropShadow)
        }
        // Hiding the shade drops any caption left expanded on the previous page.
        binding.backgroundShade.setVisibility(View.GONE)

        // Type-31 pages hide the metadata and skip tracking, and currentPosition keeps the last
        // other page. The lookup assumes position is within the list.
        if (items!!.isNotEmpty() && items!![position]!!.getType() == 31) {
            binding.imageMetadataLayout.setVisibility(View.GONE)
        } else {
            currentPosition = position
            sendOmniture(position)
            setReaderText(position)
            sendArticleChartBeatTracking(position)

            // The overlay reappears only if the user has not hidden it; an unset preference counts
            // as shown.
            if (sharedPreferences.getBoolean(PREF_TOOLBAR_VISIBILITY, true)) {
                binding.imageMetadataLayout.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * Sends a Chartbeat view for the page. The view id is the path of the item's share URL, or of
     * the gallery's when the item has none, and every missing value becomes "*null". Map galleries
     * use the item title as the headline; other galleries use the gallery title.
     */
    private fun sendArticleChartBeatTracking(position: Int) {
        if (mGallery != null) {
            val galleryItem = mGallery!!.items!![position]
            var module: ItemModule? = null
            if (!sectionKey.isNullOrEmpty()) {
                module = Global.getInstance().getItemModuleForArticle(article, sectionKey)
            }

            // toNonNull keeps Uri.parse from receiving null, and only the path part of the URL is
            // kept.
            val path: String? = Uri.parse(toNonNull(
                    if (galleryItem!!.shareURL != null) galleryItem!!.shareURL else mGallery!!.shareURL)).getPath()

            val authorImage = if (path.isNullOrEmpty()) "*null" else path
            var headLine = "*null"
            if (galleryType == ArticleUtils.TYPE_CUSTOM_MAP_GALLERY) {
                headLine = if (galleryItem!!.title.isNullOrEmpty()) "*null" else galleryItem!!.title
            } else {
                headLine = if (mGallery!!.title.isNullOrEmpty()) "*null" else mGallery!!.title
            }

            val section = if (module?.mapping.isNullOrEmpty()) "*null" else module!!.mapping
            var author = "*null"
            if (article != null && !article!!.byline.isNullOrEmpty()) author = article!!.byline!!

            //change view id and track
            chartbeatViewId = authorImage
            if (isChartBeatInitialized) {
                Tracker.trackView(this, authorImage, headLine)
                Tracker.setSections(section)
                Tracker.setAuthors(author)
            }
        }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Each user interaction is forwarded to Chartbeat once the tracker is initialised.
        if (isChartBeatInitialized) Tracker.userInteracted()
    }

    protected override fun onResume() {
        super.onResume()
        // Coming back re-sends the view for the page last tracked; this is skipped before any page
        // has been selected.
        if (currentPosition != -1) sendArticleChartBeatTracking(currentPosition)

        val galleryItemCount = if (mGallery != null && mGallery!!.items != null) mGallery!!.items!!.size else 0
        // Reapplying the stored choice also re-renders the reader text through
        // setMetaDataVisibility. This is skipped for an empty gallery or when the current page is
        // type 31.
        if (galleryItemCount > 0 && mGallery!!.items!![binding.galleryPager.currentItem]!!.getType() != 31) {
            setMetaDataVisibility(sharedPreferences.getBoolean(PREF_TOOLBAR_VISIBILITY, true))
        }
    }

    protected override fun onPause() {
        super.onPause()
        // Reports leaving the view id stored by the last tracking call.
        if (isChartBeatInitialized) Tracker.userLeftView(chartbeatViewId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.menu_gallery_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The caption is rendered again for the new screen size, so the read-more line count is
        // measured anew.
        if (currentPosition >= 0) {
            if (binding.imageMetadataLayout.getVisibility() == View.VISIBLE) {
                setReaderText(currentPosition)
            }
        }

        // Reapply the text appearance after a configuration change
        binding.imageCaptionText.setTextAppearance(R.style.TextDropShadow)
        binding.imageCaptionReadMore.setTextAppearance(R.style.TextDropShadow)
        binding.imageTitleText.setTextAppearance(R.style.TextDropShadow)
        binding.imageCreditText.setTextAppearance(R.style.TextDropShadow)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Share is visible before the gallery loads, and then true is returned without calling
        // super. Once the list exists, share is hidden only on a type-31 page.
        val shareItem = menu.findItem(R.id.share)
        shareItem.setVisible(true)
        if (mGallery != null && mGallery!!.items != null) {
            if (mGallery!!.items!!.size > 0 && mGallery!!.items!![binding.galleryPager.currentItem]!!.getType() == 31) {
                shareItem.setVisible(false)
            }
            return super.onPrepareOptionsMenu(menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.getItemId()
        if (itemId == R.id.share) {
            // Shares the gallery, not the current page: the gallery title plus a text made of the
            // title, a newline and the gallery share URL.
            if (mGallery != null) Launcher.launchShareActivity(this, mGallery!!.title,
                    mGallery!!.title + "\n" + mGallery!!.shareURL)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Renders title and caption for a page. All four text views start hidden, and each is shown
     * again only when its data exists.
     */
    private fun setReaderText(position: Int) {
        binding.imageCreditText.setVisibility(View.GONE)
        binding.imageCaptionText.setVisibility(View.GONE)
        binding.imageCaptionReadMore.setVisibility(View.GONE)
        binding.imageTitleText.setVisibility(View.GONE)

        mGalleryItem = mGallery!!.items!![position]
        if (!mGalleryItem!!.title.isNullOrEmpty()) {
            binding.imageTitleText.setVisibility(View.VISIBLE)
            binding.imageTitleText.text = StringUtils.stripHtmlTags(mGalleryItem!!.title)
        }
        // A page with a title collapses its caption at one line; a page without one collapses at
        // two. The value lives in the companion object and is rewritten on every call.
        READ_MORE_MAX_LINES = if (mGalleryItem!!.title.isNullOrEmpty()) 2 else 1

        if (!mGalleryItem!!.imageCaption.isNullOrEmpty()) {
            binding.imageCaptionText.text = ""
            // The caption is laid out INVISIBLE first, so its line count can be measured before
            // the full text is shown.
            binding.imageCaptionText.visibility = View.INVISIBLE
            binding.imageCaptionText.text = Html.fromHtml(mGalleryItem!!.imageCaption)
            binding.imageCaptionReadMore.text = ""
            // The tap listener on the metadata area is installed only when the page has a caption.
            binding.imageMetadataLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onScreenClicked()
                }
            })

            // Waits for the first layout after the new text, then a further 100 ms, before reading
            // lineCount. The listener removes itself, so each call measures once.
            binding.imageCaptionText.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.imageCaptionText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            // Captions reaching READ_MORE_MAX_LINES lines are collapsed. Shorter
                            // ones are shown in full.
                            if (binding.imageCaptionText.lineCount >= READ_MORE_MAX_LINES) {
                                setCaptionVisible(false)
                                // In the collapsed state, enableReadMore receives the see-more
                                // label and the line limit. The read-more view gets
                                // appendLineBreaks for the same count, together with that label.
                                binding.imageCaptionText.enableReadMore(getString(R.string.see_more), READ_MORE_MAX_LINES)
                                binding.imageCaptionReadMore.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        // Expands only while the label still contains the see-more
                                        // text. It restores the full caption, pads the read-more
                                        // view to the new line count and switches to the expanded
                                        // state.
                                        if (binding.imageCaptionReadMore.getText().toString().contains(getString(R.string.see_more))) {
                                            binding.imageCaptionText.text = Html.fromHtml(mGalleryItem!!.imageCaption)
                                            binding.imageCaptionReadMore.text = binding.imageCaptionReadMore
                                                    .appendLineBreaks(binding.imageCaptionText.lineCount)
                                            setCaptionVisible(true)
                                        }
                                    }
                                })
                                binding.imageCaptionText.visibility = View.VISIBLE
                                binding.imageCaptionReadMore.visibility = View.VISIBLE
                                binding.imageCaptionReadMore.text = binding.imageCaptionReadMore
                                        .appendLineBreaks(READ_MORE_MAX_LINES, getString(R.string.see_more))
                                // Brought to front so it draws above the collapsed caption.
                                binding.imageCaptionReadMore.bringToFront()
                            } else {
                                binding.imageCaptionText.visibility = View.VISIBLE
                            }
                        }
                    }, 100)
                }
            })
        }
    }

    /**
     * Sends the per-page analytics event. A map gallery reports an overlay action carrying the
     * item caption for each page that is not type 31; every other gallery reports page views or
     * gallery actions.
     */
    private fun sendOmniture(position: Int) {
        if (mGallery != null) {
            if (galleryType != ArticleUtils.TYPE_CUSTOM_MAP_GALLERY) {
                var module: ItemModule? = null
                if (!sectionKey.isNullOrEmpty()) {
                    module = Global.getInstance().getItemModuleForArticle(article, sectionKey)
                }

                if (position == 0) {
                    // index 0 is the first page so always use a trackGalleryPageView here
                    analyticsManager.trackGalleryPageView(module, article, 1, isEmbedded)
                } else {
                    // Later pages are reported one-based, and ad pages are counted, so position 4
                    // is sent as page 5.
                    analyticsManager.trackGalleryViewAsAction(module, article, position + 1, isEmbedded)
                }
            } else {
                val galleryItem = mGallery!!.items!![position]
                if (galleryItem!!.getType() != 31) analyticsManager.trackOverlayAsAction(
                        OverlayAction("Weather Maps: [map name]",
                                toNonNull(galleryItem!!.imageCaption)))
            }
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Do Nothing
    }

    override fun onPageScrollStateChanged(state: Int) {
        // Do Nothing
    }

    /**
     * Flips the stored preference, treating an unset value as shown.
     */
    private fun toggleMetaDataVisibility() {
        setMetaDataVisibility(!sharedPreferences.getBoolean(PREF_TOOLBAR_VISIBILITY, true))
    }

    private fun setMetaDataVisibility(show: Boolean) {
        // The choice is saved first, so onResume and onPageSelected honour it later.
        sharedPreferences.put(PREF_TOOLBAR_VISIBILITY, show)
        if (show) {
            showActionBar()
            binding.imageMetadataLayout.setVisibility(View.VISIBLE)
            // Falls back to page 0 when no page has been tracked yet.
            setReaderText(if (currentPosition != -1) currentPosition else 0)
        } else {
            hideActionBar()
            binding.imageMetadataLayout.setVisibility(View.GONE)
        }
    }

    /**
     * A visible shade means the caption is expanded, so a tap collapses it back to
     * READ_MORE_MAX_LINES. Otherwise the tap toggles the whole overlay and the action bar.
     */
    fun onScreenClicked() {
        if (binding.backgroundShade.getVisibility() == View.VISIBLE) {
            setCaptionVisible(false)
            binding.imageCaptionText.enableReadMore(getString(R.string.see_more), READ_MORE_MAX_LINES)
            binding.imageCaptionReadMore.text = binding.imageCaptionReadMore
                    .appendLineBreaks(READ_MORE_MAX_LINES, getString(R.string.see_more))
        } else {
            toggleMetaDataVisibility()
        }
    }

    /**
     * True draws the expanded caption: shade on, toolbar and metadata backgrounds removed
     * (resource 0), credit shown when present and read-more hidden. False restores both
     * backgrounds, shows read-more and hides the credit.
     */
    fun setCaptionVisible(visibility: Boolean) {
        binding.backgroundShade.visibility = if (visibility) View.VISIBLE else View.GONE
        if (toolbar != null) {
            toolbar!!.setBackgroundResource(
                    if (visibility) 0 else R.drawable.gallery_toolbar_br)
        }
        binding.imageMetadataLayout.setBackgroundResource(
                if (visibility) 0 else R.drawable.gallery_description_bg)
        if (!mGalleryItem?.imageCredit.isNullOrEmpty() && visibility) {
            binding.imageCreditText.visibility = View.VISIBLE
            binding.imageCreditText.text = mGalleryItem!!.imageCredit
            binding.imageCaptionReadMore.visibility = View.GONE
            // The values 14 and 7 pass through DeviceInfo.getValuesInPixel. The credit gets bottom
            // padding only when the page has no caption text.
            val verticalPadding = DeviceInfo.getValuesInPixel(14)
            val halfVerticalPadding = DeviceInfo.getValuesInPixel(7)
            binding.imageCaptionText.setPaddingRelative(
                    0, halfVerticalPadding, 0, 0)
            binding.imageCreditText.setPaddingRelative(
                    0, halfVerticalPadding, 0, if (mGalleryItem!!.imageCaption.isNullOrEmpty()) verticalPadding else 0)
        } else {
            binding.imageCaptionReadMore.visibility = View.VISIBLE
            binding.imageCreditText.visibility = View.GONE
        }
    }

    companion object {

        private const val PREF_TOOLBAR_VISIBILITY = "toolbar_visibility "

        /**
         * Intent extra keys read in onCreate and setupAdapter.
         */
        const val EXTRA_ARTICLE_ID = "extra_article_id"
        const val EXTRA_SECTION_KEY = "extra_section_key"
        const val EXTRA_POSITION = "extra_position"
        const val EXTRA_MAP_GALLERY = "extra_map_gallery"
        const val EXTRA_IS_EMBED_GALLERY = "extra_is_embed_gallery"
        const val EXTRA_SPONSORED_ARTICLE = "extra_sponsored_article"

        /**
         * Mutable and shared by every instance; setReaderText sets it to 1 or 2 on each call.
         */
        var READ_MORE_MAX_LINES = 2

        /**
         * Shared by every instance: it holds the last view id given to Chartbeat, and onPause
         * reports that id.
         */
        private var chartbeatViewId = "Article_Paused"
    }
}
